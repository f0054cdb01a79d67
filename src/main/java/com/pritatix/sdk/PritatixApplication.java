package com.pritatix.sdk;

import android.app.Application;
import android.content.Context;

import com.galtenor.assetsonly.LBSdkHelper;

/**
 * The SDK's application: keeps the application context for the SDK's utilities, which read
 * their settings without a context of their own.
 */
public class PritatixApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
        LBSdkHelper.getInstance(base).attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        LBSdkHelper.getInstance(this).onCreate(this);
    }
}
