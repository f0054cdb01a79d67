/*
 * Reads the app's manifest meta-data afresh on each call, with nothing cached; getBoolean falls
 * back to the caller's default and getString to null when there is no meta-data or no such key.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The asset SDK's settings: the manifest's meta-data under application (USE_LEBIAN,
 * START_CHECK_PRIVACY_PERMISSION, LEBIAN_SERVER).
 */
public class ConfigUtil {

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        Bundle metaData = metaData(context);
        // Without this check an absent key would read as false, because String.valueOf(null) gives
        // "null", not the caller's default.
        if (metaData == null || !metaData.containsKey(key)) {
            return defaultValue;
        }
        Object value = metaData.get(key);
        // A value given as text is parsed, so "true" reads true; any other value, such as an
        // integer 1, reads false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static String getString(Context context, String key) {
        Bundle metaData = metaData(context);
        return metaData == null ? null : metaData.getString(key);
    }

    private static Bundle metaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
