package com.galtenor.assetsonly.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;

public class BaseUtil {

    /**
     * Resources go to the app's own folder on external storage, which needs no permission from
     * KitKat (API 19) on.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= 19
                || context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void startService(Intent intent, Context context) {
        context.startService(intent);
    }

    /**
     * A preferences file read by key, the value's type given by what was stored.
     */
    public static class Prefs {
        private final SharedPreferences prefs;

        public Prefs(Context context, String name) {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defaultValue) {
            Object value = prefs.getAll().get(key);
            return value == null ? defaultValue : (T) value;
        }
    }
}
