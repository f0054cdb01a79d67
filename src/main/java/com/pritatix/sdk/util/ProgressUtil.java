/*
 * Keeps at most one non-cancelable progress dialog in a static field: a new tip first dismisses
 * and drops the old one, and dismiss clears the field, so repeated calls do nothing.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One waiting tip at a time, shown while a request runs.
 */
public class ProgressUtil {
    private static ProgressDialog sDialog;

    public static void showTip(Activity activity, String msg) {
        dismiss();
        sDialog = new ProgressDialog(activity);
        sDialog.setMessage(msg);
        sDialog.setCancelable(false);
        sDialog.show();
    }

    public static void dismiss() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            sDialog = null;
        }
    }
}
