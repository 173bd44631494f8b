// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.redirect;

import android.content.Context;

public final class RedirectComponent {

    /**
     * @return the URL that a redirect payment returns to, in this app's own scheme
     */
    public static String getReturnUrl(Context context) {
        return "adyencheckout://" + context.getPackageName();
    }
}
