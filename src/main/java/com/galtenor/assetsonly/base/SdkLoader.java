package com.galtenor.assetsonly.base;

import android.content.Context;
import android.os.Process;

import com.galtenor.assetsonly.util.LogUtil;

import java.io.File;

/**
 * Finds the SDK core (com.galtenor.assetsonly.must.LBSdkHelper). The core is compiled into the
 * app, so the loader that holds it is the app's own.
 */
public class SdkLoader {
    public static final String MUST_CLASS = "com.galtenor.assetsonly.must.LBSdkHelper";
    public static ClassLoader MUST_CL;

    private static SdkLoader instance;
    private final Context context;

    private SdkLoader(Context context) {
        this.context = context;
    }

    public static synchronized SdkLoader getInstance(Context context) {
        if (instance == null) {
            instance = new SdkLoader(context);
        }
        return instance;
    }

    /**
     * Main process only: records the APK's lastModified as lastVersionSdk, the version the SDK
     * last ran with.
     */
    public void init() {
        long lastModified = new File(context.getPackageCodePath()).lastModified();
        context.getSharedPreferences("lebian_base", Context.MODE_PRIVATE).edit()
                .putLong("lastVersionSdk", lastModified).commit();
    }

    /**
     * Main process only: records the game's process, which the core's restart ends.
     */
    public void startBase() {
        context.getSharedPreferences("lebian_base", Context.MODE_PRIVATE).edit()
                .putInt("mainPid", Process.myPid()).commit();
    }

    public void load(String processName) {
        MUST_CL = sdkExists() ? SdkLoader.class.getClassLoader() : null;
        LogUtil.log("SdkLoader", "load %s core %s", processName, MUST_CL != null);
    }

    public boolean sdkExists() {
        try {
            Class.forName(MUST_CLASS, false, SdkLoader.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
