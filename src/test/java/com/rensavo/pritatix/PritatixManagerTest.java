/*
 * Robolectric tests of PritatixManager's static entry points as the game calls them, with
 * UnityPlayerActivity started and the log cleared before each test. Replies to the game are read
 * back from the "Unity" log tag by sentToGame, and calls that only reach the SDK from the
 * "PritatixSDK" tag. The remaining tests cover property and device lookups under a French-Canadian
 * locale and the record-audio permission round trip.
 */
package com.rensavo.pritatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Looper;

import com.pritatix.sdk.callback.Callable;
import com.rensavo.fmz.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PritatixManagerTest {
    private UnityPlayerActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Cleared after startup so the tests see only the log lines their own calls produce.
        ShadowLog.clear();
    }

    /**
     * Scans the Unity tag newest first for a line starting with the prefix and returns the rest,
     * or null if none; "UnitySendMessage PritatixSdk.ConnectCallBack: 0" gives "0". Scanning
     * newest first means repeated replies to the same callback read the latest one.
     */
    private String sentToGame(String method) {
        String prefix = "UnitySendMessage PritatixSdk." + method + ": ";
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return logs.get(i).msg.substring(prefix.length());
            }
        }
        return null;
    }

    @Test
    public void gameCallsReachTheGame() throws Exception {
        // Each pair is a no-argument static method and the type its LoginCallBack reply must
        // carry.
        String[][] signIns = {{"Login", "login"}, {"PritatixLogin", "jiyanLogin"}, {"SwitchAccount", "switchAccount"},
                {"AccountCenter", "accountCenter"}, {"Activate", "activate"}};
        for (String[] call : signIns) {
            // invoke(null) works only because these methods are static.
            PritatixManager.class.getMethod(call[0]).invoke(null);
            JSONObject login = new JSONObject(sentToGame("LoginCallBack"));
            assertEquals(call[1], login.getString("type"));
            assertEquals("1", login.getString("status"));
        }
        PritatixManager.Logout();
        assertEquals("1", new JSONObject(sentToGame("LogoutCallBack")).getString("status"));
        PritatixManager.Pay("{\"productId\":\"gem60\"}");
        JSONObject pay = new JSONObject(sentToGame("PayCallBack"));
        // Pay replies with status 0 and echoes the order JSON unchanged in data.
        assertEquals("0", pay.getString("status"));
        assertEquals("{\"productId\":\"gem60\"}", pay.getString("data"));
        PritatixManager.Quit();
        assertEquals("1", new JSONObject(sentToGame("QuitCallBack")).getString("status"));
        // These eight calls run before any reply is read; each reply goes to its own callback
        // name, so sentToGame still finds every one.
        PritatixManager.Share("wx", "{}");
        PritatixManager.Invite("qq", "{}");
        PritatixManager.Connect("gp");
        PritatixManager.Disconnect("gp");
        PritatixManager.Request("get", "{}");
        PritatixManager.GetChannelExtInfo("gp", "{}");
        PritatixManager.ObbDownload("gp");
        PritatixManager.ShowAd("gp", "pos1");
        assertEquals("wx", new JSONObject(sentToGame("ShareCallBack")).getString("platform"));
        assertEquals("qq", new JSONObject(sentToGame("InviteCallBack")).getString("platform"));
        assertEquals("0", sentToGame("ConnectCallBack"));
        assertEquals("0", sentToGame("DisconnectCallBack"));
        assertEquals("get", new JSONObject(sentToGame("RequestCallBack")).getString("manner"));
        assertEquals("gp", new JSONObject(sentToGame("GetChannelExtInfo")).getString("channel"));
        assertEquals("0", sentToGame("ObbDownloadCallBack"));
        assertEquals("0", sentToGame("AdCallBack"));

        // Snapshot of the Unity line count: the calls below must send nothing to the game and only
        // log to the SDK tag.
        int sent = ShadowLog.getLogsForTag("Unity").size();
        PritatixManager.ShowPrivacy();
        PritatixManager.ShowLicense();
        PritatixManager.ShowLeaderboards("gp");
        PritatixManager.SubmitScore("gp", "board", 99L);
        PritatixManager.UnlockAchievement("gp", "ach", 1);
        PritatixManager.ShowAchievements("gp");
        PritatixManager.Helper("10", "hero", "{}");
        PritatixManager.ShowHelpPage();
        PritatixManager.LevelUpReport("{}");
        PritatixManager.LoginReport("{}");
        PritatixManager.CreateRoleReport("{}");
        PritatixManager.EventReport("gp", "ev", "{}");
        PritatixManager.SetGlobalNotificationListener(new Callable<Object>() {
            @Override
            public void call(Object o) {
            }
        });
        assertEquals(sent, ShadowLog.getLogsForTag("Unity").size());
        StringBuilder sdk = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PritatixSDK")) {
            sdk.append(item.msg).append('\n');
        }
        // Checked as substrings of the joined SDK log, so their order is not checked.
        for (String call : new String[]{"start Privacy []", "start License []", "showLeaderboards gp", "submitScore gp board 99",
                "unlockAchievement gp ach 1", "showAchievements gp", "helper 10 hero {}", "showHelpPage", "levelUpReport {}",
                "loginReport {}", "createRoleReport {}", "eventReport gp ev {}", "setGlobalNotificationListener"}) {
            assertTrue(call, sdk.toString().contains(call));
        }
    }

    /**
     * The fr-rCA qualifier sets the locale, which GetLanguage must report as the tag fr-CA.
     */
    @Test
    @Config(qualifiers = "fr-rCA")
    public void propertiesDeviceInfoAndLanguage() throws Exception {
        assertEquals(Build.MODEL, PritatixManager.GetProperties("terminInfo"));
        assertEquals(Build.VERSION.RELEASE, PritatixManager.GetProperties("osVer"));
        assertEquals("", PritatixManager.GetProperties("imei"));
        // Result unchecked: this only requires the mac lookup to return without throwing.
        PritatixManager.GetProperties("mac");
        // A configured key returns its value; an unknown one returns null rather than an empty
        // string.
        assertEquals("1001", PritatixManager.GetProperties("GAME"));
        assertNull(PritatixManager.GetProperties("NO_SUCH_SETTING"));
        JSONObject info = new JSONObject(PritatixManager.GetDeviceInfo());
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.MODEL, PritatixManager.GetDeviceInfo("model"));
        assertEquals("fr-CA", PritatixManager.GetLanguage());
    }

    @Test
    public void recordAudioPermission() {
        ShadowActivity shadow = shadowOf(activity);
        // Not yet granted: returns false and requests RECORD_AUDIO with request code 1.
        assertFalse(PritatixManager.CheckRecordAudioPermission());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Granting through the shadow makes the next check return true without any dialog.
        shadow.grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PritatixManager.CheckRecordAudioPermission());
    }
}
