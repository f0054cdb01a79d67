package com.galtenor.assetsonly.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The game's side of the asset download. State is shared with the SDK core through the
 * preferences file PREFS (the core writes sizes, progress and the finished flag; this side writes
 * the switches) and requests go to the core's BGService as intents.
 */
public class BwbxUtilHelper {
    public static final String PREFS = "lebian_module_bwbx";
    public static final String CLOSED = "closeDownload";
    public static final String SHOW_IMMEDIATELY = "showProgressImmediately";
    public static final String SMALL_PKG = "smallPkg";
    public static final String TOTAL_SIZE = "totalSize";
    public static final String SMALL_RES_SIZE = "smallResSize";
    public static final String CURRENT_SIZE = "currentSize";
    public static final String FINISHED = "finished";
    public static final String DOWNLOADING = "downloading";
    public static final String EXTRACTING = "extracting";
    public static final String ACTION_DOWNLOAD = "com.galtenor.open.action.bwbxdla";
    public static final String ACTION_RES_INFO = "com.galtenor.open.action.downloadResInfo";
    public static final String ACTION_PROPORTION = "com.galtenor.open.action.downloadProportionInfo";
    static final String SERVICE = "com.galtenor.assetsonly.main.BGService";
    static final String REMAINING_RES_PAGE = "com.galtenor.assetsonly.main.RemainingResActivity";

    /**
     * Closing cancels the running download and refuses further full downloads until opened;
     * opening starts a background download unless one is running.
     */
    public static void downloadAllControl(Context context, boolean close) {
        prefs(context).edit().putBoolean(CLOSED, close).commit();
        Intent intent = serviceIntent(context);
        if (close) {
            intent.putExtra("cancel", true);
        } else {
            intent.putExtra("dlsType", 1);
            intent.putExtra("downloadingCheck", true);
        }
        start(context, intent);
    }

    public static void setShowProgressImmediately(Context context, boolean show) {
        prefs(context).edit().putBoolean(SHOW_IMMEDIATELY, show).commit();
    }

    /**
     * Known once the core has read the resource list: the APK leaves out resources it marks as
     * the small package's.
     */
    public static boolean isSmallPkg(Context context) {
        return prefs(context).getBoolean(SMALL_PKG, false);
    }

    public static void downloadFullRes(Context context) {
        Intent intent = serviceIntent(context);
        intent.putExtra("dlsType", 2);
        start(context, intent);
    }

    public static boolean isDownloadFinished(Context context) {
        return prefs(context).getBoolean(FINISHED, false);
    }

    public static void showDownloadRemainingRes(Context context) {
        if (!enabled(context)) {
            return;
        }
        Intent intent = new Intent().setComponent(new ComponentName(context, REMAINING_RES_PAGE));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * @return 1 the file is in the cache already, 0 its download was requested, -1 the SDK is
     * off or absent
     */
    public static int singleFileDownload(Context context, String filePath) {
        if (new File(getResCachePath(context), filePath).isFile()) {
            return 1;
        }
        if (!enabled(context)) {
            return -1;
        }
        Intent intent = serviceIntent(context);
        intent.putExtra("dlsType", 3);
        intent.putExtra("filePath", filePath);
        BaseUtil.startService(intent, context);
        return 0;
    }

    public static long getCurrentDlSize(Context context) {
        return prefs(context).getLong(CURRENT_SIZE, 0);
    }

    /**
     * @param isSmallApkRes whether to count the resources the small package leaves out
     */
    public static long getTotalSize(Context context, boolean isSmallApkRes) {
        long total = prefs(context).getLong(TOTAL_SIZE, 0);
        return isSmallApkRes ? total : total - prefs(context).getLong(SMALL_RES_SIZE, 0);
    }

    public static String getResCachePath(Context context) {
        return new File(context.getExternalFilesDir(null), "lebian_res").getAbsolutePath();
    }

    public static void setResExtracting(Context context, boolean isExtracting) {
        prefs(context).edit().putBoolean(EXTRACTING, isExtracting).commit();
    }

    private static Intent serviceIntent(Context context) {
        Intent intent = new Intent(ACTION_DOWNLOAD);
        intent.setPackage(context.getPackageName());
        intent.setComponent(new ComponentName(context, SERVICE));
        intent.putExtra("extra.lbsdk.hostintent", true);
        return intent;
    }

    private static void start(Context context, Intent intent) {
        if (enabled(context)) {
            BaseUtil.startService(intent, context);
        }
    }

    private static boolean enabled(Context context) {
        return ConfigUtil.getBoolean(context, "USE_LEBIAN", true) && SdkLoader.getInstance(context).sdkExists();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
