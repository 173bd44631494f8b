// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.base.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.adyen.checkout.core.api.Environment;

import java.util.Locale;

/**
 * The settings that every payment component takes: shopper locale, environment and client key.
 */
public abstract class Configuration implements Parcelable {
    private final Locale mShopperLocale;
    private final Environment mEnvironment;
    private final String mClientKey;

    protected Configuration(Locale shopperLocale, Environment environment, String clientKey) {
        mShopperLocale = shopperLocale;
        mEnvironment = environment;
        mClientKey = clientKey;
    }

    protected Configuration(Parcel in) {
        mShopperLocale = Locale.forLanguageTag(in.readString());
        mEnvironment = Environment.valueOf(in.readString());
        mClientKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mShopperLocale.toLanguageTag());
        dest.writeString(mEnvironment.name());
        dest.writeString(mClientKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Locale getShopperLocale() {
        return mShopperLocale;
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    public String getClientKey() {
        return mClientKey;
    }
}
