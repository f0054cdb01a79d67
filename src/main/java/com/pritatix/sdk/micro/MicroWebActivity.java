package com.pritatix.sdk.micro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The community page: loads the "url" extra, with MicroObject as the page's JavaScript interface.
 */
public class MicroWebActivity extends Activity {
    /**
     * The name the page calls MicroObject by (window.MicroObject).
     */
    public static final String JS_NAME = "MicroObject";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this page rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new MicroObject(this, mWebView), JS_NAME);
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
