package com.pritatix.sdk.callback;

/**
 * Results of the SDK's account, payment and quit calls, each as the SDK's result string.
 */
public interface IPritaTixCallback {
    void loginCallBack(String result);

    void loginOutCallBack(String result);

    void payCallBack(String result);

    void quitCallBack(String result);
}
