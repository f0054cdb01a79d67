/*
 * Forms a static bridge between the game and PritatixSDK: init stores the host activity and starts
 * the SDK with one shared PritatixCallback, and the other calls reach the SDK through that state.
 * Feature methods post their SDK call onto the UI thread with runOnUiThread and return at once;
 * results come back later as UnitySendMessage calls to the Unity object "PritatixSdk", through
 * either the shared callback or a per-call callable whose target method names the feature. The
 * lowercase lifecycle methods forward synchronously from the host activity. Any method that uses
 * the stored activity throws a NullPointerException if init has not yet run.
 */
package com.rensavo.pritatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.util.PermissionUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.ResUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.Map;

public class PritatixManager {

    private static String TAG = "PritatixManagerOS";
    /**
     * Set only by init; a second init replaces it, so every later posted call runs on the most
     * recent activity.
     */
    private static Activity activity;
    /**
     * Created once in the static block, so the same instance goes to initSDK and to every login,
     * pay, account and report call.
     */
    private static IPritaTixCallback callback;
    /**
     * Stays null until the permission tip has answered with a non-empty map;
     * CheckRecordAudioPermission uses null to decide whether to show that tip.
     */
    private static String[] agreedPermissions;
    private static String[] disagreedPermissions;

    static {
        callback = new PritatixCallback();
    }

    /**
     * 初始化SDK
     * @param currentActivity activity
     * @param call 初始化回掉
     */
    public static void init(final Activity currentActivity, Callable<Boolean> call) {
        // Each call replaces the stored activity and nothing here clears it, so it keeps pointing
        // at the last activity passed in.
        activity = currentActivity;
        PritatixSDK.initSDK(activity, callback, call);
    }

    /**
     *  登录（重）
     */
    public static void Login() {
        // runOnUiThread runs the block at once when called on the UI thread and otherwise queues
        // it, so a caller on the game thread returns before login starts; the outcome arrives
        // through the shared callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().login(callback);
            }
        });
    }

    /**
     *  雷霆账号登录(重)
     */
    public static void PritatixLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().pritatixLogin(callback);
            }
        });
    }

    /**
     *  支付（重）
     * @param data 扩展参数
     */
    public static void Pay(final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().pay(data, callback);
            }
        });
    }

    /**
     *  全局消息监听（重）
     * @param notificationListener 消息监听
     */
    public static void SetGlobalNotificationListener(Callable<Object> notificationListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the static SDK setter rather than getInstance, but is still posted so it
                // runs on the UI thread like the other feature calls.
                PritatixSDK.setGlobalNotificationListener(notificationListener);
            }
        });
    }

    /**
     *  账号中心（重）
     */
    public static void AccountCenter() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().accountCenter(callback);
            }
        });
    }

    /**
     *  切换账号（重）
     */
    public static void SwitchAccount() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().switchAccount(callback);
            }
        });
    }

    /**
     *  注销（重）
     */
    public static void Logout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().logout(callback);
            }
        });
    }

    /**
     *  激活（重）
     */
    public static void Activate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().activate(callback);
            }
        });
    }

    /**
     * 退出
     */
    public static void Quit() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().quit(callback);
            }
        });
    }

    @SuppressLint("HardwareIds")
    public static String GetProperties(String key) {
        // Four keys are answered locally and every other key goes to the SDK, including null,
        // since equals is called on the literal. Matching is case sensitive, so "osver" is not
        // "osVer". Example: "osVer" returns Build.VERSION.RELEASE. Unlike the feature methods,
        // this runs on the caller's thread and returns directly.
        if ("terminInfo".equals(key)) {
            return Build.MODEL;
        }
        if ("osVer".equals(key)) {
            return Build.VERSION.RELEASE;
        }

        if ("imei".equals(key)) {
            return PhoneUtil.getImei(activity);
        }

        if ("mac".equals(key)) {
            return PhoneUtil.getMac(activity);
        }

        return PritatixSDK.getInstance().getPropertiesValue(key);
    }

    /**
     * Returns the SDK's string directly on the caller's thread; the overload below asks for one
     * keyed value instead.
     */
    public static String GetDeviceInfo() {
        String info = PritatixSDK.getInstance().getDeviceInfo();
        Log.i(TAG, info);
        return info;
    }

    public static String GetDeviceInfo(String key) {
        String info = PritatixSDK.getInstance().getDeviceInfo(key);
        Log.i(TAG, info);
        return info;
    }

    /**
     *  客服
     * @param roleLevel 角色等级
     * @param roleName 角色名字
     * @param args 参数
     */
    public static void Helper(final String roleLevel, final String roleName, final String args) {
        // Role level and name are passed on as strings exactly as given; results come back through
        // the shared callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().helper(roleLevel, roleName, args, callback);
            }
        });
    }

    /**
     * 显式客服界面（重）
     */
    public static void ShowHelpPage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().showHelpPage();
            }
        });
    }

    /**
     *  保存扩展参数
     * @param args key value
     */
    public static void LevelUpReport(final String args) {
        // The three report methods post on the UI thread and pass args through unchanged; only the
        // SDK method chosen differs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().levelUpReport(args, callback);
            }
        });
    }

    /**
     *  保存扩展参数
     * @param args key value
     */
    public static void LoginReport(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().loginReport(args, callback);
            }
        });
    }

    /**
     *  保存扩展参数
     * @param args key value
     */
    public static void CreateRoleReport(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().createRoleReport(args, callback);
            }
        });
    }


    /**
     *  事件汇报
     * @param channelName 渠道类型
     * @param eventName 事件名字
     * @param args 参数
     */
    public static void EventReport(final String channelName,final String eventName, final String args) {
        // Unlike the other reports, no callback is passed, so nothing comes back to the game.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().eventReport(channelName, eventName, args);
            }
        });
    }

    /**
     * ==================================================================================================
     * 直接在activity中加下面代码，为必接内容
     * ==========================================================================================结束
     */

    public static void onPause() {
        // These lifecycle forwarders run synchronously on the caller's thread and use only the SDK
        // singleton, not the stored activity; the host activity calls them from its own callbacks
        // after the superclass and UnityPlayer have run.
        PritatixSDK.getInstance().onPause();
    }

    public static void onResume() {
        PritatixSDK.getInstance().onResume();
    }

    public static void onRestart() {
        PritatixSDK.getInstance().onRestart();
    }

    public static void onDestroy() {
        PritatixSDK.getInstance().onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        PritatixSDK.getInstance().onNewIntent(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PritatixSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onStart() {
        PritatixSDK.getInstance().onStart();
    }

    public static void onStop() {
        PritatixSDK.getInstance().onStop();
    }


    public static void onConfigurationChanged(Configuration newConfig) {
        PritatixSDK.getInstance().onConfigurationChanged(newConfig);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The SDK sees the result before anything is logged; permissions and grantResults are
        // parallel arrays, so the nth result belongs to the nth permission.
        PritatixSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "requestCode: " + requestCode);
        for (String permission : permissions) {
            Log.i(TAG, "permission: " + permission);
        }
        for (int result : grantResults) {
            Log.i(TAG, "grantResult: " + result);
        }
    }

    /**
     *  分享
     * @param platform 渠道类型
     * @param args 参数
     */
    public static void Share(final String platform, final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Share and Invite send the SDK's result string to their own Unity handlers,
                // ShareCallBack and InviteCallBack, instead of using the shared callback.
                PritatixSDK.getInstance().share(platform, args, new Callable<String>() {
                    @Override
                    public void call(String s) {
                        UnityPlayer.UnitySendMessage("PritatixSdk", "ShareCallBack", s);
                    }
                });
            }
        });
    }

    /**
     *  邀请
     * @param platform 渠道类型
     * @param args 参数
     */
    public static void Invite(final String platform, final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().invite(platform, args, new Callable<String>() {
                    @Override
                    public void call(String s) {
                        UnityPlayer.UnitySendMessage("PritatixSdk", "InviteCallBack", s);
                    }
                });
            }
        });
    }

    /**
     *  登陆游戏服务（重）
     * @param channelName 渠道定义
     */
    public static void Connect(final String channelName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().connect(channelName, new Callable<Integer>() {
                    @Override
                    public void call(final Integer s) {
                        // The Integer status is turned into text for Unity with String.valueOf: 0
                        // becomes "0", and a null status becomes "null".
                        UnityPlayer.UnitySendMessage("PritatixSdk", "ConnectCallBack", String.valueOf(s));
                    }
                });
            }
        });
    }

    /**
     *  登出游戏服务（重）
     * @param channelName 渠道定义
     */
    public static void Disconnect(final String channelName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().disconnect(channelName, new Callable<Integer>() {
                    @Override
                    public void call(final Integer s) {
                        UnityPlayer.UnitySendMessage("PritatixSdk", "DisconnectCallBack", String.valueOf(s));
                    }
                });
            }
        });
    }

    /**
     *  显式排行榜列表（重）
     * @param channelName 渠道定义
     */
    public static void ShowLeaderboards(final String channelName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaderboard, score and achievement calls pass no callback, so the game gets no
                // result back from them.
                PritatixSDK.getInstance().showLeaderboards(channelName);
            }
        });
    }

    /**
     *  提交分数（重）
     * @param score 分数
     */
    public static void SubmitScore(final String platform, final String id, final long score) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().submitScore(platform, id, score);
            }
        });
    }

    /**
     *  解锁（重）
     * @param id 成就ID
     */
    public static void UnlockAchievement(final String platform, final String id, final int args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().unlockAchievement(platform, id, args);
            }
        });
    }

    /**
     *  显式成就窗口（重）
     */
    public static void ShowAchievements(final String platform) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().showAchievements(platform);
            }
        });
    }

    /**
     *  请求（重）
     * @param manner 方式
     * @param args 参数
     */
    public static void Request(final String manner, final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().request(manner, args, new Callable<String>() {
                    @Override
                    public void call(String s) {
                        UnityPlayer.UnitySendMessage("PritatixSdk", "RequestCallBack", s);
                    }
                });
            }
        });
    }

    /**
     * 获取渠道扩展信息（重）
     *
     * @param channelName      渠道
     * @param extraDataJsonStr 渠道扩展信息
     */
    public static void GetChannelExtInfo(final String channelName, final String extraDataJsonStr) {
        // Logged on the caller's thread before posting, so the log shows the request even though
        // the posted block runs later.
        Log.i(TAG, "GetChannelExtInfo channelName : " + channelName + ", params: " + extraDataJsonStr);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().getChannelExtInfo(
                        channelName,
                        extraDataJsonStr,
                        new Callable<String>() {
                            @Override
                            public void call(String s) {
                                Log.i(TAG, "getChannelExtInfo callback : " + s);
                                UnityPlayer.UnitySendMessage("PritatixSdk", "GetChannelExtInfo", s);
                            }
                        }
                );
            }
        });
    }

    /**
     * 开始obb下载（重）
     */
    public static void ObbDownload(final String channelName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The generic start entry point picks a feature by its first string. Here that is
                // the caller's channelName; ShowAd also passes adPosId as a trailing argument, and
                // MicroCommunity, Privacy and License use fixed names. The Object result reaches
                // Unity through String.valueOf.
                PritatixSDK.getInstance().start(channelName, new Callable<Object>() {

                    @Override
                    public void call(Object o) {
                        UnityPlayer.UnitySendMessage("PritatixSdk", "ObbDownloadCallBack", String.valueOf(o));
                    }
                });
            }
        });
    }

    /**
     * 广告（重）
     */
    public static void ShowAd(final String channelName, final String adPosId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().start(channelName, new Callable<Object>() {

                    @Override
                    public void call(Object o) {
                        UnityPlayer.UnitySendMessage("PritatixSdk", "AdCallBack", String.valueOf(o));
                    }
                }, adPosId);
            }
        });
    }

    /**
     * 社区（重）
     */
    public static void MicroCommunity(final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().start("MicroCommunity", new Callable<Object>() {
                    @Override
                    public void call(Object o) {
                        UnityPlayer.UnitySendMessage("PritatixSdk", "MicroCommunityCallBack", String.valueOf(o));
                    }
                }, args);
            }
        });
    }

    /**
     *  显式隐私协议（重）
     */
    public static void ShowPrivacy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback is empty and the extra argument is an empty string, so showing this
                // page sends nothing back to the game; ShowLicense works the same way.
                PritatixSDK.getInstance().start("Privacy", new Callable<Object>() {
                    @Override
                    public void call(Object o) {

                    }
                }, "");
            }
        });
    }

    /**
     *  显式用户协议（重）
     */
    public static void ShowLicense() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PritatixSDK.getInstance().start("License", new Callable<Object>() {
                    @Override
                    public void call(Object o) {

                    }
                }, "");
            }
        });
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted; every other path returns false at
     * once and any request happens later, so callers must check again after the user answers.
     */
    public static boolean CheckRecordAudioPermission() {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return true;

        // Until the tip returns a non-empty map, each call shows the SDK tip and saves its AGREE
        // and DISAGREE lists, and the system request is made only if AGREE lists RECORD_AUDIO.
        // Example: AGREE = [RECORD_AUDIO] saves the lists and calls RequestPermission(1); an empty
        // map leaves agreedPermissions null, so the next call shows the tip again.
        if (agreedPermissions == null) {
            PritatixSDK.getInstance().start("ShowPermissionTip", new Callable<Map<String, String[]>>() {
                @Override
                public void call(Map<String, String[]> stringMap) {
                    if (stringMap != null && stringMap.size() > 0) {
                        agreedPermissions = stringMap.get("AGREE");
                        disagreedPermissions = stringMap.get("DISAGREE");
                        Log.i(TAG, "finish permission");
                        for (int i = 0, j = agreedPermissions.length; i < j; i++) {
                            if (agreedPermissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                                RequestPermission(1);
                            }
                        }
                    }
                }
            }, Manifest.permission.RECORD_AUDIO);
        } else {
            // Once agreedPermissions is set, the tip is not shown again and the request goes
            // straight out, whatever the saved lists contain.
            RequestPermission(1);
        }

        return false;
    }

    public static void RequestPermission(int code) {
        // The prompt text is looked up by resource name at run time through ResUtil; the grant
        // handler is empty and the denied one only returns true, so the caller sees the outcome
        // only by calling CheckRecordAudioPermission again.
        PermissionUtil.requestPermission(activity, code, ResUtil.getString(activity, "lt_request_permission_msg2"), 0, new PermissionUtil.PermissionGrant() {
            @Override
            public void onPermissionGranted(int requestCode) {}
        },new PermissionUtil.PermissionDenied() {
            @Override
            public boolean onPermissionDenied(int requestCode) {
                return true;
            }
        });
    }

    public static String GetLanguage() {
        Locale defaultLocale;
        // From Android N the first entry of the default LocaleList is used; older versions use
        // Locale.getDefault().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration configuration = activity.getResources().getConfiguration();
            configuration.getLocales();
            defaultLocale = LocaleList.getDefault().get(0);
        } else {
            defaultLocale = Locale.getDefault();
        }

        // Joins language and country with a hyphen: a Chinese locale for China gives "zh-CN",
        // while a locale with no country, such as plain English, gives "en-".
        String language = defaultLocale.getLanguage() + "-" + defaultLocale.getCountry();
        Log.i(TAG, "language is " + language);

        return language;
    }
}
