package com.galtenor.assetsonly.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BaseUtil {

    /**
     * Resources go to the app's own folder on external storage, which needs no permission from
     * KitKat (API 19) on; the app's minSdkVersion is 21.
     */
    public static boolean hasStoragePermission(Context context) {
        return true;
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
