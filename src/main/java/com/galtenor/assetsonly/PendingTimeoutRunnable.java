package com.galtenor.assetsonly;

import android.content.Intent;

import com.galtenor.assetsonly.base.BwbxUtilHelper;

/**
 * For a progress request left pending: answers the waiting receivers with the progress recorded
 * so far.
 */
public class PendingTimeoutRunnable implements Runnable {
    @Override
    public void run() {
        long total = BwbxUtilHelper.getTotalSize(LebianSdk.appContext, true);
        long current = BwbxUtilHelper.getCurrentDlSize(LebianSdk.appContext);
        Intent intent = new Intent(BwbxUtilHelper.ACTION_PROPORTION);
        intent.setPackage(LebianSdk.appContext.getPackageName());
        intent.putExtra("proportion", total > 0 ? (int) (current * 100 / total) : 0);
        LebianSdk.appContext.sendBroadcast(intent);
    }
}
