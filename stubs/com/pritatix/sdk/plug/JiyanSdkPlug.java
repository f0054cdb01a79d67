package com.pritatix.sdk.plug;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.ToolPlug;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the JiyanSdk tool plug, the one-click sign-in service (sign-in with the phone's own
 * number through its carrier). Nothing is checked: jiyan_init answers "success", jiyan_login
 * answers a sign-in of this device with a fresh token, anything else null; each call is logged
 * under TAG. Named in the SDK's settings as plug.JiyanSdk.
 */
public class JiyanSdkPlug implements ToolPlug {
    public static final String TAG = "JiyanSdkPlug";

    @Override
    public void start(Context context, Callable<Object> callable, Object... params) {
        String method = params.length > 0 ? String.valueOf(params[0]) : "";
        Log.i(TAG, "start " + method);
        if ("jiyan_init".equals(method)) {
            callable.call("success");
        } else if ("jiyan_login".equals(method)) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", "1");
                json.put("type", "jiyanLogin");
                json.put("userId", "jiyan-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                json.put("token", UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callable.call(json.toString());
        } else {
            callable.call(null);
        }
    }
}
