package com.galtenor.assetsonly;

import android.content.Intent;

/**
 * Runs when the version check has not answered 10 s after queryUpdate: answers the waiting
 * receivers with -4.
 */
public class UpdateTimeoutRunnable implements Runnable {
    @Override
    public void run() {
        Intent intent = new Intent("com.galtenor.open.action.updateInfo");
        intent.setPackage(LebianSdk.appContext.getPackageName());
        intent.putExtra("result", -4);
        LebianSdk.appContext.sendBroadcast(intent);
    }
}
