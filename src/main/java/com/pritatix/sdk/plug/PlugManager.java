package com.pritatix.sdk.plug;

import android.content.Context;

import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

/**
 * Tool plugs named in the SDK's settings (PropertiesUtil) as plug.NAME=class implementing ToolPlug.
 */
public class PlugManager {
    private static final String PLUG_KEY = "plug.";
    private static final String TAG = "com.pritatix.sdk.plug";
    private static final PlugManager INSTANCE = new PlugManager();

    public static PlugManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new instance of the named plug's class, loaded with the context's class loader; null when
     * the settings name none or the class can't be made into a ToolPlug.
     */
    public ToolPlug getToolPlug(String name, Context context) {
        String className = PropertiesUtil.getPropertiesValue(PLUG_KEY + name);
        if (PreCheck.isAnyBlank(className)) {
            return null;
        }
        try {
            return (ToolPlug) Class.forName(className.trim(), true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            BaseUtil.logDebugMsg(TAG, "plug " + name + " (" + className + "): " + e);
            return null;
        }
    }
}
