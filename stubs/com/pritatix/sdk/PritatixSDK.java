package com.pritatix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.jiyan.JiyanSdkHelper;
import com.pritatix.sdk.micro.MicroHelper;
import com.pritatix.sdk.util.PropertiesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the publisher's SDK core (sign-in, billing, channel services). Nothing here signs
 * in, bills or talks to a channel: sign-in answers a guest of this device, payment always answers
 * unpaid, ads are never shown, and each call is logged under TAG. The SDK's settings and the
 * device's information are real.
 */
public class PritatixSDK {
    public static final String TAG = "PritatixSDK";
    private static final PritatixSDK INSTANCE = new PritatixSDK();

    private Activity activity;
    private IPritaTixCallback callback;
    private Callable<Object> notificationListener;

    public static PritatixSDK getInstance() {
        return INSTANCE;
    }

    /**
     * One-click sign-in (JiyanSdkHelper) is set up first; call is answered from its callback.
     */
    public static void initSDK(Activity activity, IPritaTixCallback callback, final Callable<Boolean> call) {
        INSTANCE.activity = activity;
        INSTANCE.callback = callback;
        Log.i(TAG, "initSDK game=" + PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME)
                + " channel=" + PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
        JiyanSdkHelper.initJiyan(activity, new Callable<Object>() {
            @Override
            public void call(Object o) {
                Log.i(TAG, "one-click sign-in " + (JiyanSdkHelper.supportJiyan ? "supported" : "not supported"));
                call.call(true);
            }
        });
    }

    public static void setGlobalNotificationListener(Callable<Object> listener) {
        INSTANCE.notificationListener = listener;
        Log.i(TAG, "setGlobalNotificationListener " + listener);
    }

    private static String result(String status, String... pairs) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private String guestLogin(String how) {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return result("1", "type", how, "userId", "guest-" + deviceId, "token", UUID.randomUUID().toString());
    }

    public void login(IPritaTixCallback cb) {
        cb.loginCallBack(guestLogin("login"));
    }

    /**
     * Through one-click sign-in when init found it supported, its answer as the login result.
     */
    public void pritatixLogin(final IPritaTixCallback cb) {
        if (JiyanSdkHelper.supportJiyan) {
            JiyanSdkHelper.jiyanLogin(activity, new Callable<Object>() {
                @Override
                public void call(Object o) {
                    cb.loginCallBack(String.valueOf(o));
                }
            });
            return;
        }
        cb.loginCallBack(guestLogin("pritatixLogin"));
    }

    public void switchAccount(IPritaTixCallback cb) {
        cb.loginCallBack(guestLogin("switchAccount"));
    }

    public void accountCenter(IPritaTixCallback cb) {
        cb.loginCallBack(guestLogin("accountCenter"));
    }

    public void activate(IPritaTixCallback cb) {
        cb.loginCallBack(guestLogin("activate"));
    }

    public void logout(IPritaTixCallback cb) {
        cb.loginOutCallBack(result("1"));
    }

    public void quit(IPritaTixCallback cb) {
        cb.quitCallBack(result("1"));
    }

    public void pay(String data, IPritaTixCallback cb) {
        cb.payCallBack(result("0", "message", "unpaid", "data", data));
    }

    public void share(String platform, String args, Callable<String> cb) {
        cb.call(result("0", "platform", platform, "message", "no channel"));
    }

    public void invite(String platform, String args, Callable<String> cb) {
        cb.call(result("0", "platform", platform, "message", "no channel"));
    }

    public void connect(String channelName, Callable<Integer> cb) {
        cb.call(0);
    }

    public void disconnect(String channelName, Callable<Integer> cb) {
        cb.call(0);
    }

    public void request(String manner, String args, Callable<String> cb) {
        cb.call(result("0", "manner", manner, "message", "no channel"));
    }

    public void getChannelExtInfo(String channelName, String extraDataJsonStr, Callable<String> cb) {
        cb.call(result("0", "channel", channelName, "message", "no channel"));
    }

    /**
     * Features picked by name. ShowPermissionTip answers every asked permission as agreed;
     * Privacy and License show nothing; MicroCommunity is the SDK's own (MicroHelper); any other
     * feature (a channel's ad or obb download) is not done here and answers "0".
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void start(String name, Callable cb, Object... params) {
        Log.i(TAG, "start " + name + " " + Arrays.toString(params));
        if ("ShowPermissionTip".equals(name)) {
            Map<String, String[]> answer = new HashMap<>();
            answer.put("AGREE", Arrays.copyOf(params, params.length, String[].class));
            answer.put("DISAGREE", new String[0]);
            cb.call(answer);
        } else if ("MicroCommunity".equals(name)) {
            MicroHelper.getInstance().microCommunity(activity, (String) params[0], cb);
        } else if ("Privacy".equals(name) || "License".equals(name)) {
            cb.call("");
        } else {
            cb.call("0");
        }
    }

    public String getPropertiesValue(String key) {
        return PropertiesUtil.getPropertiesValue(key);
    }

    public String getDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("osVer", Build.VERSION.RELEASE);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("androidId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * One field of getDeviceInfo(), "" when there is no such field.
     */
    public String getDeviceInfo(String key) {
        try {
            return new JSONObject(getDeviceInfo()).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    public void helper(String roleLevel, String roleName, String args, IPritaTixCallback cb) {
        Log.i(TAG, "helper " + roleLevel + " " + roleName + " " + args);
    }

    public void showHelpPage() {
        Log.i(TAG, "showHelpPage");
    }

    public void levelUpReport(String args, IPritaTixCallback cb) {
        Log.i(TAG, "levelUpReport " + args);
    }

    public void loginReport(String args, IPritaTixCallback cb) {
        Log.i(TAG, "loginReport " + args);
    }

    public void createRoleReport(String args, IPritaTixCallback cb) {
        Log.i(TAG, "createRoleReport " + args);
    }

    public void eventReport(String channelName, String eventName, String args) {
        Log.i(TAG, "eventReport " + channelName + " " + eventName + " " + args);
    }

    public void showLeaderboards(String channelName) {
        Log.i(TAG, "showLeaderboards " + channelName);
    }

    public void submitScore(String platform, String id, long score) {
        Log.i(TAG, "submitScore " + platform + " " + id + " " + score);
    }

    public void unlockAchievement(String platform, String id, int args) {
        Log.i(TAG, "unlockAchievement " + platform + " " + id + " " + args);
    }

    public void showAchievements(String platform) {
        Log.i(TAG, "showAchievements " + platform);
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onStart() {
        Log.i(TAG, "onStart");
        DialogStack.getInstance().onStart(activity);
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        DialogStack.getInstance().clear();
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged " + newConfig);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }
}
