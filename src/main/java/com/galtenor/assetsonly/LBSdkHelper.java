/*
 * Forwards host application lifecycle calls to a class of the same name, loaded through
 * SdkLoader's MUST_CL class loader, and reaches its getInstance, init, attachBaseContext, onCreate
 * and callMust methods by reflection. attachBaseContext has to run first. It resolves the process
 * name, loads the SDK, stores the loaded singleton in mustInstance and caches attachResult, which
 * onCreate later returns. When a privacy check is configured and consent is missing, attaching is
 * skipped and matching provider entries are repointed instead. invokeMust loads the SDK on demand
 * for reflective calls made outside that path.
 */
package com.galtenor.assetsonly;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Process;

import com.galtenor.assetsonly.base.BaseUtil;
import com.galtenor.assetsonly.base.ConfigUtil;
import com.galtenor.assetsonly.base.SdkLoader;
import com.galtenor.assetsonly.reflect.android.app.ActivityThreadRef;
import com.galtenor.assetsonly.util.LogUtil;
import com.galtenor.assetsonly.util.ProcessUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 用于启动AssetsOnly相关功能,Module代码写在must模块
 */

public class LBSdkHelper {
    /**
     * Set only after the privacy gate passes, so a call that returns early from that gate lets a
     * later call check consent again.
     */
    private boolean attached = false;
    private boolean attachResult = false;
    private String processName;
    private final Context context;
    private Object mustInstance;
    /**
     * Created lazily in getInstance; the Context from the first call is kept for the life of the
     * process.
     */
    private static LBSdkHelper instance;
    private static final String TAG = "LBSdkHelper";

    private LBSdkHelper(Context context) {
        this.context = context;
    }

    /**
     * 将当前进程已绑定的 gameplugin 代理 provider 的包名替换为占位包名
     */
    protected static void patchGamePluginProviders() {
        // Each link of the chain is read reflectively, and a missing link (no current thread, no
        // bound data, or providers not being a List) makes the method do nothing.
        Object currentActivityThread = ActivityThreadRef.currentActivityThread();
        if (currentActivityThread != null) {
            Object boundApplication = ActivityThreadRef.mBoundApplication.get(currentActivityThread);
            if (boundApplication != null) {
                Object providers = ActivityThreadRef.AppBindDataRef.providers.get(boundApplication);
                if (providers instanceof List) {
                    for (ProviderInfo info : (List<ProviderInfo>) providers) {
                        if (info.name.startsWith("com.galtenor.kxqp.platform.proxy.gameplugin")) {
                            clearProviderPackageName(info);
                        }
                    }
                }
            }
        }
    }

    private void createPrivacyFlag(Context context) {
        // Marker file in the app data directory, the parent of the cache directory;
        // attachBaseContext checks it together with the isCheck preference.
        File file = new File(context.getCacheDir().getParent(), "lebian_privacy");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                // A failed file creation is only printed, so the preference flag below is still
                // written.
                e.printStackTrace();
            }
        }

        // From API 11 MODE_MULTI_PROCESS is used so other processes of the app reread the file;
        // older versions use MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences("lebian_privacy", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        if (!sharedPreferences.getBoolean("isCheck", false)) {
            sharedPreferences.edit().putBoolean("isCheck", true).commit();
        }
    }

    private static void clearProviderPackageName(ProviderInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 及以上先复制一份 ApplicationInfo 再修改包名
            info.applicationInfo = new ApplicationInfo(info.applicationInfo);
        }
        // Below Android 11 the existing ApplicationInfo object is modified directly, so every
        // holder of that same instance sees the placeholder name.
        info.applicationInfo.packageName = "com.lbsdk.removed.x.y.z";
    }

    public static LBSdkHelper getInstance(Context context) {
        // Locking on the class means concurrent first calls create one instance; the context of
        // any later call is ignored.
        synchronized (LBSdkHelper.class) {
            if (instance == null) {
                instance = new LBSdkHelper(context);
            }
        }
        return instance;
    }

    protected Object invokeMust(int code, Object[] args) {
        // Dispatches code and args to callMust of the loaded class and returns its result, loading
        // the SDK only while MUST_CL is still null and running init only in the main process
        // (process name equal to the application's). Any loading or reflection failure is printed
        // and null is returned, which callers must handle.
        if (processName == null) {
            processName = ProcessUtil.getProcessName(context, Process.myPid());
        }
        Object result = null;
        try {
            if (SdkLoader.MUST_CL == null) {
                SdkLoader sdkLoader = SdkLoader.getInstance(context);
                if (processName != null && processName.equals(context.getApplicationInfo().processName)) {
                    sdkLoader.init();
                }
                sdkLoader.load(processName);
            }
            Class clazz = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, SdkLoader.MUST_CL);
            // mustInstance is shared with attachBaseContext, so if attaching already created it
            // the getInstance lookup is skipped.
            if (mustInstance == null) {
                Method method = clazz.getDeclaredMethod("getInstance", Context.class);
                method.setAccessible(true);
                mustInstance = method.invoke(null, context);
            }
            Method method2 = clazz.getDeclaredMethod("callMust", int.class, Object[].class);
            method2.setAccessible(true);
            result = method2.invoke(mustInstance, code, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized boolean attachBaseContext(Application app, Context base) {
        if (processName == null) {
            processName = ProcessUtil.getProcessName(context, Process.myPid());
        }
        // With USE_LEBIAN false nothing is loaded, and the result only says whether this process
        // should go on: a name such as app:lebian.base or app:lbmain gives false, while the main
        // process or an unknown (null) name gives true.
        boolean useLebian = ConfigUtil.getBoolean(base, "USE_LEBIAN", true);
        if (!useLebian) {
            //未启用乐变时，拦截乐变的相关内部进程
            return processName == null || !(processName.contains(":lebian")
                    || processName.endsWith(":lbmain"));
        }
        // Later calls after a completed attach return the cached result without loading again.
        if (attached) {
            return attachResult;
        }

        boolean privacy = false;
        boolean checkPrivacy = ConfigUtil.getBoolean(base, "START_CHECK_PRIVACY_PERMISSION", false);
        if (checkPrivacy) {
            SharedPreferences sharedPreferences = base.getSharedPreferences("lebian_privacy", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            // Consent counts as given when either the isCheck flag is set or the marker file
            // exists.
            if (sharedPreferences.getBoolean("isCheck", false) || new File(base.getCacheDir().getParent(), "lebian_privacy").exists()) {
                privacy = true;
            }

            if (!privacy) {
                long lastVersion = new BaseUtil.Prefs(this.context, "lebian_base").get("lastVersionSdk", 0L);
                File apkFile = new File(this.context.getPackageCodePath());
                long lastModified = apkFile.lastModified();
                // A stored lastVersionSdk of 0 or equal to the APK's modification time skips
                // attaching: providers are patched and true is returned. Any other value writes
                // both consent markers and continues.
                if (lastVersion == 0 || lastVersion == lastModified) {
                    patchGamePluginProviders();
                    return true;
                } else {
                    createPrivacyFlag(base);
                }
            }
            // Reached only with consent, so the flag is persisted for later launches in any
            // process.
            sharedPreferences.edit().putBoolean("isCheck", true).commit();
        }
        // Set before loading, so a failure in the reflective steps below is not retried and
        // attachResult stays false.
        attached = true;

        LogUtil.log(TAG, "runningOnVm %s, procName %s privacy:%s", ProcessUtil.isRunningOnVm(), processName, privacy);

        SdkLoader sdkLoader = SdkLoader.getInstance(this.context);
        if (processName != null) {
            // Only the main process runs init and startBase. A process ending in :lebian.base
            // returns the still-false attachResult without loading.
            if (processName.equals(this.context.getApplicationInfo().processName)) {
                sdkLoader.init();
                sdkLoader.startBase();
            } else if (processName.endsWith(":lebian.base")) {
                return attachResult;
            }
        }
        sdkLoader.load(processName);
        try {
            // Order matters: getInstance with base, then init with the process name, then
            // attachBaseContext, whose boolean becomes attachResult.
            Class clazz = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, SdkLoader.MUST_CL);

            Method method = clazz.getDeclaredMethod("getInstance", Context.class);
            method.setAccessible(true);
            mustInstance = method.invoke(null, base);

            method = clazz.getDeclaredMethod("init", String.class);
            method.setAccessible(true);
            method.invoke(mustInstance, processName);

            method = clazz.getDeclaredMethod("attachBaseContext", Application.class, Context.class);
            method.setAccessible(true);
            attachResult = (boolean) method.invoke(mustInstance, app, base);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.log(TAG, "attachBaseContext() end, exec %s", attachResult);
        return attachResult;
    }

    public boolean onCreate(Application application) {
        // Forwards to the loaded onCreate unless processName is null or ends in :lebian.base, and
        // returns the attach result cached earlier. attachBaseContext must have run, because
        // MUST_CL and mustInstance come from it.
        if (processName != null) {
            if (!processName.endsWith(":lebian.base")) {
                try {
                    Class clazz = Class.forName("com.galtenor.assetsonly.must.LBSdkHelper", false, SdkLoader.MUST_CL);
                    Method method = clazz.getDeclaredMethod("onCreate", Application.class);
                    method.setAccessible(true);
                    method.invoke(mustInstance, application);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return attachResult;
    }
}
