/*
 * Static access to private preferences files, opened by file name on every call; writes use
 * commit, so each one returns only after the value has been written to disk.
 */
package com.galtenor.assetsonly.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    public static boolean getBoolean(Context context, String file, String key, boolean defaultValue) {
        return prefs(context, file).getBoolean(key, defaultValue);
    }

    public static void remove(Context context, String file, String key) {
        prefs(context, file).edit().remove(key).commit();
    }

    public static void putInt(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).commit();
    }

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
