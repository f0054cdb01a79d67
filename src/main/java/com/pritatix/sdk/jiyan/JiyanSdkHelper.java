/*
 * Wraps a tool plug-in looked up by the name "JiyanSdk" through PlugManager. initJiyan loads it,
 * starts it with JIYAN_INIT and records in supportJiyan whether the plug-in answered "success".
 * jiyanLogin later starts the same stored plug-in with JIYAN_LOGIN, so initJiyan has to run first.
 */
package com.pritatix.sdk.jiyan;

import android.app.Activity;
import android.content.Context;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.BaseUtil;

public class JiyanSdkHelper {
    // 分发的方法
    public final static String JIYAN_INIT = "jiyan_init";
    public final static String JIYAN_LOGIN = "jiyan_login";

    /**
     * 极验SDK 是否支持
     */
    public static boolean supportJiyan;

    /**
     * Null until initJiyan runs; it stays null when no plug-in is configured.
     */
    private static ToolPlug jiyanSdk;

    private final static String TAG = "com.pritatix.sdk.jiyan";

    /**
     * 初始化极验SDK
     *
     * @param context
     * @param callable
     */
    public static void initJiyan(final Context context, final Callable callable) {
        jiyanSdk = PlugManager.getInstance().getToolPlug("JiyanSdk", context);
        if (jiyanSdk == null) {
            BaseUtil.logDebugMsg(TAG, "未配置一键登录插件");
            supportJiyan = false;
            // The callable gets null on every outcome; it only signals that init finished, and the
            // result is read from supportJiyan.
            callable.call(null);
            return;
        }

        jiyanSdk.start(context, new Callable<Object>() {
            @Override
            public void call(Object data) {
                // String.valueOf turns a null answer into "null", so only the exact text "success"
                // enables support.
                if ("success".equals(String.valueOf(data))) {
                    supportJiyan = true;
                } else {
                    supportJiyan = false;
                }
                callable.call(null);
            }
        }, JIYAN_INIT);
    }

    /**
     * 一键登录 吊起极验SDK窗口
     */
    public static void jiyanLogin(final Activity activity, final Callable callable) {
        jiyanSdk.start(activity, callable, JIYAN_LOGIN);
    }
}
