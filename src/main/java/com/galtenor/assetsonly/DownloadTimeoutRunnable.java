package com.galtenor.assetsonly;

import android.content.Intent;

import com.galtenor.assetsonly.base.BwbxUtilHelper;
import com.galtenor.assetsonly.preferences.PreferencesHelper;

/**
 * Runs 10 s after the latest downloadFullRes: if no download is running by then and the
 * resources are not complete (the service refused or never started), the waiting receivers get -2.
 */
public class DownloadTimeoutRunnable implements Runnable {
    @Override
    public void run() {
        boolean downloading = PreferencesHelper.getBoolean(LebianSdk.appContext, BwbxUtilHelper.PREFS, BwbxUtilHelper.DOWNLOADING, false);
        if (downloading || BwbxUtilHelper.isDownloadFinished(LebianSdk.appContext)) {
            return;
        }
        Intent intent = new Intent(BwbxUtilHelper.ACTION_RES_INFO);
        intent.setPackage(LebianSdk.appContext.getPackageName());
        intent.putExtra("result", -2);
        LebianSdk.appContext.sendBroadcast(intent);
    }
}
