package com.galtenor.assetsonly.must;

import android.app.Application;
import android.content.Context;

import com.galtenor.assetsonly.util.LogUtil;

/**
 * Stand-in for the asset-download SDK's core entry (small working replacement of the module the
 * entry shell loads by name): attaches in every process it is asked to and answers callMust code 2
 * (the host's PackageInfo for context and flags).
 */
public class LBSdkHelper {
    private static final String TAG = "LebianCore";
    private static LBSdkHelper instance;
    private String processName;

    public static synchronized LBSdkHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LBSdkHelper();
        }
        return instance;
    }

    public void init(String processName) {
        this.processName = processName;
    }

    public boolean attachBaseContext(Application app, Context base) {
        LogUtil.log(TAG, "attached in %s", processName);
        return true;
    }

    public void onCreate(Application application) {
        LogUtil.log(TAG, "onCreate in %s", processName);
    }

    public Object callMust(int code, Object[] args) throws Exception {
        if (code == 2) {
            Context context = (Context) args[0];
            return context.getPackageManager().getPackageInfo(context.getPackageName(), (Integer) args[1]);
        }
        return null;
    }
}
