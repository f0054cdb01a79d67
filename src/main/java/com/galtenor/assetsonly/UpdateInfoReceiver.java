package com.galtenor.assetsonly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the version check's result (broadcast updateInfo, extra "result") to the callback once;
 * an answer in time takes LebianSdk's update timeout back.
 */
public class UpdateInfoReceiver extends BroadcastReceiver {
    private final IQueryUpdateCallback cb;
    private boolean answered;

    public UpdateInfoReceiver(IQueryUpdateCallback cb) {
        this.cb = cb;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (answered) {
            return;
        }
        answered = true;
        LebianSdk.mainHandler.removeCallbacks(LebianSdk.updateTimeout);
        context.unregisterReceiver(this);
        cb.onUpdateResult(intent.getIntExtra("result", -5));
    }
}
