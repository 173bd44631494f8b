/*
 * Filters repeated clicks using one process-wide record of the last view id and time, so two
 * different views clicked in turn never count as a repeat.
 */
package gg.ralvolin.billing.service.dobuleclick;

import android.os.SystemClock;

public class DoubleClickUtil {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    private static int lastViewId;
    private static long lastClickTime;

    /**
     * @return true when the same view was clicked again within MIN_CLICK_DELAY_TIME ms, so that
     * the second click is ignored
     */
    public static boolean check(int viewId) {
        long now = SystemClock.elapsedRealtime();
        boolean repeated = viewId == lastViewId && now - lastClickTime < MIN_CLICK_DELAY_TIME;
        // The record is updated even for an ignored click. So clicks on view 7 at 0, 900 and 1800
        // ms are all ignored after the first, because each gap is under 1000.
        lastViewId = viewId;
        lastClickTime = now;
        return repeated;
    }
}
