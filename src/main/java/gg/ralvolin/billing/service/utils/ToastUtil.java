/*
 * Lets any thread show a short toast by posting it to the main looper.
 */
package gg.ralvolin.billing.service.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Shows a toast on the main thread, from whichever thread calls it (OkHttp's callbacks too).
     */
    public static void toastToMain(Context context, String message) {
        // A null context drops the message silently.
        if (context == null) {
            return;
        }
        // The toast is posted even when the caller is on the main thread, so tests must idle the
        // main looper before it appears.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
