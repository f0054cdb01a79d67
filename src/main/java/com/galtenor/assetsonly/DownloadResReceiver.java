package com.galtenor.assetsonly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the result of a full download (broadcast downloadResInfo, extra "result") to the callback
 * once, then unregisters itself from the context it was registered with.
 */
public class DownloadResReceiver extends BroadcastReceiver {
    private final IDownloadFullResCallback cb;
    private boolean answered;
    private final Context context;

    public DownloadResReceiver(IDownloadFullResCallback cb, Context context) {
        this.cb = cb;
        this.context = context;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (answered) {
            return;
        }
        answered = true;
        context.unregisterReceiver(this);
        cb.onDownloadResult(intent.getIntExtra("result", -1));
    }
}
