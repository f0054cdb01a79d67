/*
 * Resolves resource IDs by type and name through the resource table of the context's own package;
 * an unknown name gives ID 0, so getString then throws for it.
 */
package com.pritatix.sdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package.
 */
public class ResUtil {

    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getMipmapId(Context context, String name) {
        return getResId(context, "mipmap", name);
    }

    public static String getString(Context context, String name) {
        return context.getString(getResId(context, "string", name));
    }
}
