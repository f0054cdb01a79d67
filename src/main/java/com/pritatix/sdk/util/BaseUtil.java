package com.pritatix.sdk.util;

import android.os.SystemClock;
import android.util.Log;

public class BaseUtil {
    /**
     * Taps closer together than this count as one.
     */
    private static final long FAST_CLICK_MS = 1000;
    private static long lastClickTime = -FAST_CLICK_MS;

    public static void logDebugMsg(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * True when the last tap that was let through is less than FAST_CLICK_MS ago; otherwise this
     * tap is let through and remembered.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < FAST_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
