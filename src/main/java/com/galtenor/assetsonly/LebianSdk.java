/*
 * Static entry points through which the host app controls resource downloads, update checks and
 * restarts. Many calls forward directly to BwbxUtilHelper. Others start a background service with
 * intents, or register a broadcast receiver that passes a result to a callback. The async entries
 * store the context in appContext and post a 10-second timeout runnable to a main-thread handler,
 * first removing any pending copy. Negative callback codes report failures found before the work
 * starts, such as the SDK missing, the feature being disabled or an exception.
 */
package com.galtenor.assetsonly;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.BwbxUtilHelper;
import com.galtenor.assetsonly.base.ConfigUtil;
import com.galtenor.assetsonly.base.SdkLoader;
import com.galtenor.assetsonly.preferences.PreferencesHelper;
import com.galtenor.assetsonly.util.LogUtil;
import com.galtenor.assetsonly.util.ProcessUtil;

import java.io.File;

public class LebianSdk {

    /**
     * Last context given to an async entry point; each such call overwrites it.
     */
    static Context appContext;

    /**
     * Bound to the main looper, so timeouts run on the main thread whatever thread made the call.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance per timeout kind lets removeCallbacks cancel the earlier timer of that
     * kind before a new one is posted.
     */
    static final Runnable updateTimeout = new UpdateTimeoutRunnable();

    private static final Runnable downloadTimeout = new DownloadTimeoutRunnable();
    private static final Runnable pendingTimeout = new PendingTimeoutRunnable();
    public static ClassLoader MUST_CL;

    /**
     * 创建隐私确认标记文件，并在首次创建时执行 attachBaseContext
     * @param application
     * @param context
     * @return 创建标记文件或 attachBaseContext 出现异常时返回 false，否则返回 true
     */
    public static boolean setPrivacyChecked(Application application, Context context) {
        // This uses the same "lebian_privacy" marker file that LBSdkHelper checks. Attach runs
        // only when the file did not exist yet, and its boolean result is ignored. The method
        // returns false only if creating the file or attaching throws.
        File file = new File(context.getCacheDir().getParent(), "lebian_privacy");
        if (!file.exists()) {
            try {
                file.createNewFile();
                // The helper singleton keeps the first context ever passed to getInstance, which
                // need not be this one. The boolean result of attaching is ignored here.
                LBSdkHelper.getInstance(context).attachBaseContext(application, context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 开启下载全部资源
     *
     * @param context
     */
    public static void openDownload(Context context) {
        // false means downloading is not stopped; closeDownload passes true for the same control.
        BwbxUtilHelper.downloadAllControl(context, false);
    }

    /**
     * 停止下载全部资源
     *
     * @param context
     */
    public static void closeDownload(Context context) {
        BwbxUtilHelper.downloadAllControl(context, true);
    }

    /**
     * 打开下载时立即显示进度条
     *
     * @param context
     */
    public static void openShowLoadAnimImmediately(Context context) {
        BwbxUtilHelper.setShowProgressImmediately(context, true);
    }

    /**
     * 关闭下载时立即显示进度条
     *
     * @param context
     */
    public static void closeShowLoadAnimImmediately(Context context) {
        BwbxUtilHelper.setShowProgressImmediately(context, false);
    }

    /**
     * 是否小包
     *
     * @param context
     */
    public static boolean isSmallPkg(Context context) {
        return BwbxUtilHelper.isSmallPkg(context);
    }

    /**
     * 启动一个下载全量的任务，不监听下载结果
     *
     * @param context
     */
    public static void downloadFullRes(Context context) {
        // A null callback skips the SDK check and receiver registration, but the timeout and the
        // download still start.
        downloadFullRes(context, null);
    }

    /**
     * 启动一个下载全量的任务
     *
     * @param context
     * @param cb
     */
    public static void downloadFullRes(Context context, IDownloadFullResCallback cb) {
        LogUtil.log("LebianSdk", "downloadFullRes context:" + context + " cb:" + cb);
        try {
            appContext = context;
            // Restarting the timer means only one timeout fires per kind: two calls 4 s apart give
            // a single timeout 10 s after the second call.
            mainHandler.removeCallbacks(downloadTimeout);
            mainHandler.postDelayed(downloadTimeout, 10 * 1000);
            if (cb != null) {
                SdkLoader sdkLoader = SdkLoader.getInstance(context);
                // Reports -5 when the SDK is absent, but the download below is still requested.
                // Otherwise a receiver for downloadResInfo broadcasts gets the callback and
                // context.
                if(!sdkLoader.sdkExists()){
                    cb.onDownloadResult(-5);
                }else {
                    DownloadResReceiver receiver = new DownloadResReceiver(cb, context);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.galtenor.open.action.downloadResInfo");
                    context.registerReceiver(receiver, filter);
                }
            }
            BwbxUtilHelper.downloadFullRes(context);
        } catch (Exception e) {
            LogUtil.log("LebianSdk", "downloadFullRes");
            if (cb != null) {
                // -6 reaches the callback only when an exception occurs while starting; any
                // earlier -5 has already been delivered.
                cb.onDownloadResult(-6);//downloadFullRes 启动异常
            }
            e.printStackTrace();
        }
    }

    /**
     * 异步获取下载进度
     *
     * @param context
     * @param cb      回调
     */
    public static void getDownloadProportion(Context context, IDownloadProportionCallback cb) {
        LogUtil.log("LebianSdk", "downloadProportion context:" + context + " cb:" + cb);
        try {
            appContext = context;
            if (cb != null) {
                // The order of checks decides the code: disabled gives -1, finished gives 100, a
                // missing SDK gives -3, and no storage permission or no network gives -4. Only the
                // remaining case registers a receiver and arms the 10 s pending timeout. With a
                // null callback nothing is done.
                boolean useLebian = ConfigUtil.getBoolean(appContext, "USE_LEBIAN", true);
                if (!useLebian) {
                    cb.onDownloadProportion(-1);
                    return;
                }
                boolean finish = isDownloadFinished(appContext);
                if (finish) {
                    LogUtil.log("LebianSdk", "downloadProportion finished");
                    cb.onDownloadProportion(100);//已下载完成那么直接返回100%
                    return;
                }
                SdkLoader sdkLoader = SdkLoader.getInstance(context);
                if(!sdkLoader.sdkExists()){
                    cb.onDownloadProportion(-3);
                }else if (!BaseUtil.hasStoragePermission(context) || !BaseUtil.isNetworkAvailable(context)) {
                    cb.onDownloadProportion(-4);//没有存储权限或无网络
                } else {
                    DownloadProportionReceiver receiver = new DownloadProportionReceiver(cb);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.galtenor.open.action.downloadProportionInfo");
                    context.registerReceiver(receiver, filter);
                    mainHandler.removeCallbacks(pendingTimeout);
                    mainHandler.postDelayed(pendingTimeout, 10 * 1000);
                    return;
                }

            }
        } catch (Exception e) {
            LogUtil.log("LebianSdk", "downloadProportion");
            if (cb != null) {
                // -2 marks an exception while starting, for example from receiver registration.
                cb.onDownloadProportion(-2);//downloadProportion启动异常
            }
            e.printStackTrace();
        }
    }

    /**
     * 是否完成下载全量
     *
     * @param context
     */
    public static boolean isDownloadFinished(Context context) {
        return BwbxUtilHelper.isDownloadFinished(context);
    }

    /**
     * 展示小包下载页面
     *
     * @param context
     */
    public static void showDownloadRemainingRes(Context context) {
        BwbxUtilHelper.showDownloadRemainingRes(context);
    }

    /**
     * 单个文件下载
     *
     * @param context
     * @param filePath
     */
    public static int singleFileDownload(Context context, String filePath) {
        return BwbxUtilHelper.singleFileDownload(context, filePath);
    }

    /**
     * 二次加载：取消当前下载任务后重新发起下载
     * @param context
     */
    public static void twiceLoad(Context context) {
        Log.d("LebianSdk", "twiceLoad enter");
        // Does nothing unless the SDK exists and both storage permission and network are
        // available.
        SdkLoader sdkLoader = SdkLoader.getInstance(context);
        if(sdkLoader.sdkExists()) {
            boolean hasLbPermission = BaseUtil.hasStoragePermission(context); //是否有读写权限
            boolean hasLbNetWork = BaseUtil.isNetworkAvailable(context); //是否有网
            if (hasLbPermission && hasLbNetWork) {
                try {
                    // Both intents go to the same service in turn: the first carries cancel, the
                    // second starts a task with dlsType 2 and downloadingCheck. If the first start
                    // throws, the second is never sent, and the failure is only logged.
                    Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
                    intent.setPackage(context.getPackageName());
                    intent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
                    intent.putExtra("cancel", true);
                    intent.putExtra("extra.lbsdk.hostintent", true);
                    BaseUtil.startService(intent, context);

                    // 启动下次新任务
                    Intent intent2 = new Intent("com.galtenor.open.action.bwbxdla");
                    intent2.setPackage(context.getPackageName());
                    intent2.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
                    intent2.putExtra("dlsType", 2);
                    intent2.putExtra("downloadingCheck", true);
                    intent2.putExtra("extra.lbsdk.hostintent", true);

                    BaseUtil.startService(intent2, context);

                } catch (Exception e) {
                    Log.d("LebianSdk", "startService e=" + e);
                }
            }
        }
    }

    /**
     * 获取当前异步下载资源的大小
     * @param context
     */
    public static long getCurrentDlSize(Context context) {
        return BwbxUtilHelper.getCurrentDlSize(context);
    }

    /**
     * 获取资源总大小，默认覆盖小包场景
     *
     * @param context
     */
    public static long getTotalSize(Context context) {
        // Defaults isSmallApkRes to true.
        return getTotalSize(context, true);
    }

    /**
     * 获取资源总大小
     *
     * @param context
     * @param isSmallApkRes 是否覆盖小包场景
     */
    public static long getTotalSize(Context context, boolean isSmallApkRes) {
        return BwbxUtilHelper.getTotalSize(context, isSmallApkRes);
    }

    /**
     * 通知后台服务重启游戏
     *
     * @param context
     */
    public static void restartGame(Context context) {
        Log.d("LebianSdk", "restartGame");
        SdkLoader sdkLoader = SdkLoader.getInstance(context);
        // Returns silently without the SDK, and sends nothing when USE_LEBIAN is false.
        if(!sdkLoader.sdkExists()){
            return;//此处为外部入口，做一下兼容处理
        }
        boolean useLebian = ConfigUtil.getBoolean(context, "USE_LEBIAN", true);
        if (useLebian) {
            try {
                Intent intent = new Intent("com.galtenor.open.action.fw");
                intent.setPackage(context.getPackageName());
                intent.setComponent(new ComponentName(context, "com.galtenor.assetsonly.main.BGService"));
                // type 1 is the value this entry sends to the service for a restart.
                intent.putExtra("type", 1);

                BaseUtil.startService(intent, context);
                Log.d("LebianSdk", "restartGame start service");
            } catch (Exception e) {
                Log.w("LebianSdk", "startService e=" + e);
            }
        }
    }

    /**
     * 获取资源缓存路径
     *
     * @param context
     */
    public static String getResCachePath(Context context) {
        return BwbxUtilHelper.getResCachePath(context);
    }

    /**
     * 标记是否正在解压资源
     *
     * @param context
     * @param isExtracting
     */
    public static void setResExtracting(Context context, boolean isExtracting) {
        Log.d("LebianSdk", "setResExtracting context:" + context + " isExtracting:" + isExtracting);
        BwbxUtilHelper.setResExtracting(context, isExtracting);
    }

    /**
     * 异步检测更新
     *
     * @param context
     * @param cb      回调
     * @param customChannel 自定义渠道，可为null
     */
    public static void queryUpdate(Context context, IQueryUpdateCallback cb, String customChannel) {
        try {
            boolean useLebian = ConfigUtil.getBoolean(context, "USE_LEBIAN", true);
            // -3 is reported before any timer is armed, so a disabled feature triggers no timeout.
            if (!useLebian) {
                if (cb != null) {
                    cb.onUpdateResult(-3);
                }
                return;
            }
            int errorCode = 0;
            // The application context is preferred, so the receiver is not tied to a short-lived
            // component; the given context is used when it is null.
            appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            mainHandler.removeCallbacks(updateTimeout);
            mainHandler.postDelayed(updateTimeout, 10 * 1000);
            SdkLoader sdkLoader = SdkLoader.getInstance(appContext);
            if (cb != null) {
                // errorCode 1 marks a missing SDK so the service start below is skipped. With a
                // null callback the later sdkExists check stops the request instead.
                if(!sdkLoader.sdkExists()){
                    errorCode = 1;
                    cb.onUpdateResult(-2);
                }else {
                    UpdateInfoReceiver receiver = new UpdateInfoReceiver(cb);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.galtenor.open.action.updateInfo");
                    appContext.registerReceiver(receiver, filter);
                }
            }

            if(errorCode!=0)
                return;

            // The flag is read and then cleared, so a set flag blocks one request only: with it
            // true and customChannel null, nothing is started and the next call goes through. A
            // non-null customChannel always sends the request.
            boolean queryUpdating = PreferencesHelper.getBoolean(appContext, "lebian_module_gameinfo", "queryUpdating", false);
            PreferencesHelper.remove(appContext, "lebian_module_gameinfo", "queryUpdating");

            if(customChannel!=null){
                queryUpdating = false;
            }
            if (queryUpdating || !sdkLoader.sdkExists()){
                return;
            }
            try {
                // The calling process id is stored under lebian_module_prompt before the service
                // is started.
                PreferencesHelper.putInt(appContext, "lebian_module_prompt", "queryPid", Process.myPid());
                Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                intent.setPackage(appContext.getPackageName());
                intent.setComponent(new ComponentName(appContext, "com.galtenor.assetsonly.main.BGService"));
                intent.putExtra("extra.lbsdk.hostintent", true);
                intent.putExtra("queryUpdate", true);
                intent.putExtra("customChannel", customChannel);
                BaseUtil.startService(intent, appContext);
            } catch (Exception e) {
                LogUtil.log("LebianSdk", "startService e=" + e);
            }
        } catch (Exception e) {
            LogUtil.log("LebianSdk", "queryUpdate");
            if (cb != null) {
                // -1 reports an exception outside the inner service start, whose failures are only
                // logged.
                cb.onUpdateResult(-1);//queryUpdate启动异常
            }
            e.printStackTrace();
        }
    }

    //是否刚执行更新完
    public static boolean afterUpdate() {
        // The result is exactly ProcessUtil.isRunningOnVm(), with no other check.
        return ProcessUtil.isRunningOnVm();
    }

    public static PackageInfo getHostPackageInfo(Context context){
        PackageInfo packageInfo = null;
        // Outside that case the PackageManager is queried with flags 0, and null is returned if
        // the package is not found. Otherwise invokeMust code 2 gets the context and 0, and its
        // result, null on failure, is cast and returned.
        if(!ProcessUtil.isRunningOnVm()) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else {
            packageInfo = (PackageInfo) LBSdkHelper.getInstance(context).invokeMust(2, new Object[]{context, 0});
        }
        return packageInfo;
    }
}
