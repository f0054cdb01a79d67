/*
 * Handles two requests for a community feature. microCommunity parses a JSON parameter; when
 * action is "1" it fetches an entry address and opens it in MicroWebActivity, and for any other
 * action it asks a second endpoint whether a red dot should show and reports "1" or "0". Both
 * endpoint addresses start as defaults and are replaced in init by non-blank values from
 * SdkConfigManager. The game and channel come from properties. All of these are read once per
 * instance, and both requests send channelNo and game with the user's token and userId through
 * HttpUtils.asyncGet.
 */
package com.pritatix.sdk.micro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.net.URLEncoder;
import java.util.Map;

/**
 * description： 微社区功能
 */
public class MicroHelper {

    /**
     * The holder class creates the shared instance on the first getInstance call; class
     * initialization rules make that creation happen once.
     */
    private static class MicroHelperHolder {
        private static final MicroHelper INSTANCE = new MicroHelper();
    }

    /**
     * 微社区入口接口
     */
    private static final String MICRO_ENTRY_API = "microEntry";

    /**
     * 微社区获取红点接口
     */
    private static final String MICRO_RED_API = "microRed";

    private String microEntryUrl = "https://api.community.example/api/micro/login/enter_info";

    private String microRedUrl = "https://api.community.example/api/micro/micro_red/enter_position";

    private String mGame;
    private String mChannelNo;

    private final static String TAG = "com.pritatix.sdk.micro";

    public static MicroHelper getInstance() {
        return MicroHelper.MicroHelperHolder.INSTANCE;
    }

    /**
     * Public, so extra instances can be built as well, and each one reads the configuration again.
     */
    public MicroHelper() {
        init();
    }

    private void init() {
        // A blank or null configured address keeps the default written above.
        if (!PreCheck.isAnyBlankOrNull(SdkConfigManager.getInstanse().getUrlApi(MICRO_ENTRY_API))) {
            this.microEntryUrl = SdkConfigManager.getInstanse().getUrlApi(MICRO_ENTRY_API);
        }

        if (!PreCheck.isAnyBlankOrNull(SdkConfigManager.getInstanse().getUrlApi(MICRO_RED_API))) {
            this.microRedUrl = SdkConfigManager.getInstanse().getUrlApi(MICRO_RED_API);
        }

        this.mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        this.mChannelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
    }

    /**
     * 微社区
     *
     * @param activity
     * @param param    传递过来的参数
     */
    public void microCommunity(final Activity activity, String param, final Callable callable) {
        // A blank param only logs and returns; the callable is never called in this case.
        if (PreCheck.isAnyBlank(param)) {
            BaseUtil.logDebugMsg(TAG, "参数为空");
            return;
        }

        // Missing keys give null values, and a null action falls into the red-dot branch below.
        Map extras = JsonUtil.getInstance().fromJson(param, Map.class);
        String action = (String) extras.get("action");
        String nickName = (String) extras.get("nickname");
        String token = (String) extras.get("token");
        String userId = (String) extras.get("userId");
        // Only the exact string "1" opens the entry; anything else, including a missing action,
        // queries the red dot.
        if ("1".equals(action)) {
            openMicro(activity, nickName, token, userId);
        } else {
            getMicroRed(token, userId, callable);
        }
    }

    /**
     * 使用ChannelNo、game、nickname、token、userId
     * 在小雷村微社区接口路由表中获取入口地址
     *
     * @param activity 上下文
     * @param nickName 小雷村用户昵称
     * @param token    小雷村用户token
     * @param userId   小雷村用户id
     */
    private void openMicro(final Activity activity, String nickName, String token, String userId) {
        try {
            // Only the nickname is URL-encoded, as UTF-8. If the nickname is null, encode throws
            // and the catch below shows 1000: no request is made.
            String params = String.format("channelNo=%s&game=%s&nickname=%s&token=%s&userId=%s", mChannelNo, mGame, URLEncoder.encode(nickName, "UTF-8"), token, userId);
            HttpUtils.asyncGet(microEntryUrl, params, new Callable<String>() {
                @Override
                public void call(String data) {
                    // Each failure only shows a toast with its own code: 1001 for an empty reply,
                    // -1001 when the reply contains the network-error text, 1002 when it does not
                    // parse, 1003 for a success code without an address, and otherwise the
                    // server's message and code.
                    if (PreCheck.isAnyBlank(data)) {
                        Toast.makeText(activity, "小雷村正在建设中~（1001）", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (data.contains("网络请求异常，请稍后重试")) {
                        Toast.makeText(activity, "网络请求异常，请稍后再试：-1001", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MicroReturnBean bean = JsonUtil.getInstance().fromJson(data, MicroReturnBean.class);
                    if (bean == null) {
                        Toast.makeText(activity, "小雷村正在建设中~（1002）", Toast.LENGTH_SHORT).show();
                    } else {
                        // 2000 is the success code that both requests check.
                        if (bean.getCode() == 2000) {
                            if (bean.getData() == null || PreCheck.isAnyBlank(bean.getData().getEnterUrl())) {
                                Toast.makeText(activity, "小雷村正在建设中~（1003）", Toast.LENGTH_SHORT).show();
                            } else {
                                String url = bean.getData().getEnterUrl();
                                Bundle bundle = new Bundle();
                                // The address reaches MicroWebActivity as the extra named "url".
                                bundle.putString("url", url);
                                Intent intent = new Intent();
                                intent.setClass(activity, MicroWebActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            }
                        } else {
                            Toast.makeText(activity, bean.getMsg() + "：" + bean.getCode(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "小雷村正在建设中~（1000）", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 查询红点
     */
    private void getMicroRed(String token, String userId, final Callable callable) {
        // Same query as the entry request but without a nickname.
        String params = String.format("channelNo=%s&game=%s&token=%s&userId=%s", mChannelNo, mGame, token, userId);
        HttpUtils.asyncGet(microRedUrl, params, new Callable<String>() {
            @Override
            public void call(String data) {
                // Every failure path reports "0" and logs a numbered reason; "1" is reported only
                // for code 2000 with data whose isIsShow is true. A null callable just skips the
                // report.
                if (PreCheck.isAnyBlank(data)) {
                    if (callable != null) {
                        callable.call("0");
                    }
                    BaseUtil.logDebugMsg(TAG, "获取微社区红点失败（1001）");
                    return;
                }
                MicroReturnBean bean = JsonUtil.getInstance().fromJson(data, MicroReturnBean.class);
                if (bean == null) {
                    if (callable != null) {
                        callable.call("0");
                    }
                    BaseUtil.logDebugMsg(TAG, "获取微社区红点失败（1002）");
                } else {
                    if (bean.getCode() == 2000) {
                        if (bean.getData() == null) {
                            if (callable != null) {
                                callable.call("0");
                            }
                            BaseUtil.logDebugMsg(TAG, "获取微社区红点失败（1003）");
                        } else {
                            if (callable != null) {
                                if (bean.getData().isIsShow()) {
                                    callable.call("1");
                                } else {
                                    callable.call("0");
                                }
                            }
                        }
                    } else {
                        if (callable != null) {
                            callable.call("0");
                        }
                        BaseUtil.logDebugMsg(TAG, bean.getMsg() + "：" + bean.getCode());
                    }
                }
            }
        });
    }
}
