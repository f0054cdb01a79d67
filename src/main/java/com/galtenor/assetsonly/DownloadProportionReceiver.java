package com.galtenor.assetsonly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the next progress report (broadcast downloadProportionInfo, extra "proportion") to the
 * callback, then unregisters itself: one answer per getDownloadProportion call.
 */
public class DownloadProportionReceiver extends BroadcastReceiver {
    private final IDownloadProportionCallback cb;
    private boolean answered;

    public DownloadProportionReceiver(IDownloadProportionCallback cb) {
        this.cb = cb;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (answered) {
            return;
        }
        answered = true;
        context.unregisterReceiver(this);
        cb.onDownloadProportion(intent.getIntExtra("proportion", 0));
    }
}
