/*
 * Looks up ActivityThread, its mBoundApplication field and AppBindData's providers field once,
 * when the class loads. currentActivityThread and FieldRef.get turn every failure into null, so a
 * chain such as providers.get(mBoundApplication.get(currentActivityThread())) gives null at its
 * first missing link instead of throwing.
 */
package com.galtenor.assetsonly.reflect.android.app;

import java.lang.reflect.Field;

/**
 * Reflection on android.app.ActivityThread; each value is null where a link is missing.
 */
public class ActivityThreadRef {
    public static final Class<?> TYPE = find("android.app.ActivityThread");
    public static final FieldRef mBoundApplication = new FieldRef(TYPE, "mBoundApplication");

    public static Object currentActivityThread() {
        try {
            // When TYPE is null this throws a NullPointerException, which is caught below.
            return TYPE.getMethod("currentActivityThread").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static class AppBindDataRef {
        public static final Class<?> TYPE = find("android.app.ActivityThread$AppBindData");
        public static final FieldRef providers = new FieldRef(TYPE, "providers");
    }

    public static class FieldRef {
        private Field field;

        FieldRef(Class<?> owner, String name) {
            try {
                // A null owner throws here too and leaves field null.
                field = owner.getDeclaredField(name);
                field.setAccessible(true);
            } catch (Exception e) {
                field = null;
            }
        }

        public Object get(Object target) {
            try {
                // A null target, such as a failed currentActivityThread, gives null without
                // touching the field.
                return field == null || target == null ? null : field.get(target);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static Class<?> find(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
