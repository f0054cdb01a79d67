package com.rensavo.pritatix;

import com.pritatix.sdk.callback.IPritaTixCallback;
import com.unity3d.player.UnityPlayer;

/**
 * 雷霆回调
 *
 */
public class PritatixCallback implements IPritaTixCallback {

    /**
     * Each callback passes the SDK's result string unchanged to the Unity object "PritatixSdk"; the
     * method names must match that object's handlers.
     */
    @Override
    public void loginCallBack(String result) {
        UnityPlayer.UnitySendMessage("PritatixSdk", "LoginCallBack", result);
    }

    @Override
    public void loginOutCallBack(String result) {
        UnityPlayer.UnitySendMessage("PritatixSdk", "LogoutCallBack", result);
    }

    @Override
    public void payCallBack(String result) {
        UnityPlayer.UnitySendMessage("PritatixSdk", "PayCallBack", result);
    }

    @Override
    public void quitCallBack(String result) {
        UnityPlayer.UnitySendMessage("PritatixSdk", "QuitCallBack", result);
    }
}
