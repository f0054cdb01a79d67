/*
 * Bridge object whose @JavascriptInterface methods can be called from page script in a WebView:
 * closing the host Activity, opening another app or a web page, and switching screen orientation.
 * WebView runs these calls off the UI thread, so the toasts and the browser launch are posted with
 * runOnUiThread.
 */
package com.pritatix.sdk.micro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PreCheck;

/**
 * 微社区WebView交互
 */
public class MicroObject {

    private Activity mActivity;
    private WebView mWebView;

    public MicroObject(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * 关闭WebView窗口
     */
    @JavascriptInterface
    public void closeThisWebView() {
        // Finishing the Activity closes the page that hosts this bridge.
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * 跳转到雷霆村
     */
    @JavascriptInterface
    public void openLTC(final String schema, final String webUrl) {
        // Drops the call when BaseUtil.isFastClick() returns true.
        if (BaseUtil.isFastClick()) {
            return;
        }

        if (mActivity == null) {
            return;
        }

        // Both arguments must be non-blank; otherwise a toast reports missing parameters and
        // nothing opens.
        if (PreCheck.isAnyBlank(schema, webUrl)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "参数缺失~", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "点击打开雷霆村：" + schema + "-" + webUrl);
        // If the target package is not installed, webUrl opens in a browser; otherwise the schema
        // URI is sent to that package alone.
        if (!ApkUtil.hasInstallApp(mActivity, "com.gbits.rastar")) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse(webUrl);
                    // Only http and https addresses are opened; anything else is dropped silently.
                    if (!isWebUri(uri)) {
                        return;
                    }
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                    mActivity.startActivity(it);

                }
            });
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(schema));
        intent.setPackage("com.gbits.rastar");
        // NEW_TASK starts the other app in its own task rather than on top of this Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    private static boolean isWebUri(Uri uri) {
        // A URI without a scheme gives null here, so it fails both case-insensitive comparisons
        // and is rejected.
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * 切换横屏/竖屏
     *
     * @param orientation
     */
    @JavascriptInterface
    public void switchWVOrientation(int orientation) {
        if (mActivity == null) {
            return;
        }
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "点击横竖屏切换：" + orientation);
        int screenOrientation;
        // Only 1 means portrait; every other value, such as 0 or 2, gives sensor-driven landscape.
        if (orientation == 1) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        mActivity.setRequestedOrientation(screenOrientation);
    }
}
