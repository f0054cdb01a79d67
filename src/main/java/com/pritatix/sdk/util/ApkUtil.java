package com.pritatix.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApkUtil {

    /**
     * Whether the package is installed (and visible to this app: see the manifest's queries).
     */
    public static boolean hasInstallApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
