/*
 * Runs UpdateActivity against a StandInServer that serves a fresh temporary folder on port 18080
 * in each test. serve and patch write the patchconfig and the android/2 patch files; update and
 * click start the activity or press a dialog button, then await pumps the main looper and real
 * time until the activity finishes or shows a new dialog. result, assertWarning and the file
 * helpers then read the outcome: result code, warning text and retry button, and what was written
 * to the app's files directory.
 */
package com.rensavo.fmz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.rensavo.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

/** The DLL hot update as UnityPlayerActivity opens it, against the server that patch.conf names. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * Same port as the server in setUp, so the url put into patchconfig reaches it.
     */
    private static final String CDN = "http://127.0.0.1:18080";
    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private StandInServer server;
    private Context app;
    private byte[] assetDll;
    /**
     * 3 << 19 is 1,572,864 bytes, exactly 1.5 MiB, which the download prompt shows as 1.50 MB;
     * setUp fills it with 7 so its MD5 is fixed.
     */
    private byte[] newDll = new byte[3 << 19];

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(18080, www.getRoot());
        app = RuntimeEnvironment.getApplication();
        // The DLL shipped in the app's assets, which the first run is expected to copy into the
        // files directory.
        assetDll = app.getAssets().open("bin/Data/Managed/Assembly-CSharp.dll").readAllBytes();
        Arrays.fill(newDll, (byte) 7);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstRunRestartsThenTheGameGoesOn() throws Exception {
        serve("1", "1.1.5", CDN);
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
        // 1000 is the request code UnityPlayerActivity starts the update with.
        assertEquals(1000, next.requestCode);
        // 100 makes UnityPlayerActivity restart the app with System.exit, so it isn't handed back.
        assertEquals(100, result(update(next.intent)));
        assertArrayEquals(assetDll, Files.readAllBytes(file("Assembly-CSharp.dll").toPath()));
        assertEquals("1", read("dllversion"));

        // On the second launch the update returns 0, and handing that back lets the game continue
        // instead of finishing.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        next = shadowOf(game).getNextStartedActivityForResult();
        UpdateActivity update = update(next.intent);
        assertEquals(0, result(update));
        shadowOf(game).receiveResult(next.intent, 0, shadowOf(update).getResultIntent());
        assertFalse(game.isFinishing());
        assertTrue(logged("MainA", "继续启动"));
    }

    @Test
    public void newerPatchDownloadsOnlyWhatDiffers() throws Exception {
        serve("2", "1.1.5", CDN);
        // Server DLL and MD5 equal the asset copy, so the update finishes with 0.
        patch(assetDll, md5(assetDll));
        assertEquals(0, result(update(null)));

        // A different DLL makes the update ask first: declining returns 200, accepting downloads
        // it, leaves the progress at 100 and returns 100.
        patch(newDll, md5(newDll));
        UpdateActivity update = update(null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("1.50 MB"));
        assertEquals(200, result(click(update, AlertDialog.BUTTON_NEGATIVE)));

        update = click(update(null), AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, result(update));
        assertEquals(100, ((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getProgress());
        assertArrayEquals(newDll, Files.readAllBytes(file("Assembly-CSharp.dll").toPath()));
        assertEquals("2", read("dllversion"));
    }

    @Test
    public void failuresShowTheWarningWithRetry() throws Exception {
        serve("2", "1.1.5", CDN);
        // md5.txt holds the digest of one zero byte, not of newDll, so the download fails its
        // check with EC_6 and the asset DLL stays in place.
        patch(newDll, md5(new byte[1]));
        assertWarning(click(update(null), AlertDialog.BUTTON_POSITIVE), "EC_6");
        assertArrayEquals(assetDll, Files.readAllBytes(file("Assembly-CSharp.dll").toPath()));

        // Binding port 0 picks a free port; closing it leaves a port nothing listens on, so
        // connecting fails with EC_7.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        serve("2", "1.1.5", "http://127.0.0.1:" + closed.getLocalPort());
        assertWarning(update(null), "EC_7");

        // Reports mobile as disconnected, which the update shows as NO_NETWORK.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, false));
        assertWarning(update(null), "NO_NETWORK");
    }

    @Test
    public void minAppVersionDecidesByTheFirstDifferingPart() throws Exception {
        // With min_app_version 1.3.0 the second update finishes with 0 after the forced-update log
        // line and writes no md5.txt; with 1.1.5 it stays open with a new dialog after saving the
        // server's MD5.
        serve("2", "1.3.0", CDN);
        patch(newDll, md5(newDll));
        assertEquals(100, result(update(null)));
        assertEquals(0, result(update(null)));
        assertTrue(logged("FMZ Download", "即将引导强更"));
        assertFalse(file("md5.txt").exists());

        serve("2", "1.1.5", CDN);
        UpdateActivity update = update(null);
        assertFalse(update.isFinishing());
        assertEquals(md5(newDll), read("md5.txt"));
    }

    /** patchconfig as checkVersion reads it: each level a JSON string, this app's under "default". */
    private void serve(String patchVersion, String minVersion, String url) throws Exception {
        // min_app_version, url and patch_version sit in the innermost object; the two outer levels
        // wrap it as strings under patch, then default, then Android.
        String patch = new JSONObject().put("min_app_version", minVersion).put("url", url)
                .put("patch_version", patchVersion).toString();
        String platform = new JSONObject().put("default", new JSONObject().put("patch", patch).toString()).toString();
        Files.write(new File(www.getRoot(), "patchconfig").toPath(),
                new JSONObject().put("Android", platform).toString().getBytes("UTF-8"));
    }

    private void patch(byte[] dll, String md5) throws Exception {
        // Always the android/2 directory, whatever patch version serve advertised.
        File dir = new File(www.getRoot(), "android/2");
        dir.mkdirs();
        Files.write(new File(dir, "Assembly-CSharp.dll").toPath(), dll);
        Files.write(new File(dir, "md5.txt").toPath(), md5.getBytes("UTF-8"));
    }

    private UpdateActivity update(Intent intent) throws Exception {
        // Index of the first dialog this launch shows; if setup shows no dialog, get(shown) throws
        // IndexOutOfBoundsException.
        int shown = ShadowDialog.getShownDialogs().size();
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        return await(update, ShadowDialog.getShownDialogs().get(shown));
    }

    private UpdateActivity click(UpdateActivity update, int button) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The clicked dialog is passed to await so its still being the latest does not count as a
        // new dialog.
        dialog.getButton(button).performClick();
        return await(update, dialog);
    }

    /** Runs the main looper and the update's threads until it finishes or shows a dialog other than
     * this one or the download progress. */
    private UpdateActivity await(UpdateActivity update, Dialog shown) throws Exception {
        // Up to 200 rounds of 100 ms of looper time, 20 s in all; the real 20 ms sleep lets
        // download threads run. A null latest dialog also ends the wait.
        for (int i = 0; i < 200 && !update.isFinishing() && (ShadowAlertDialog.getLatestAlertDialog() == shown
                || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return update;
    }

    private void assertWarning(UpdateActivity update, String message) {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(update.isFinishing());
        assertEquals(string(message), shadowOf(warning).getMessage().toString());
        assertEquals(string("RETRY"), warning.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private int result(UpdateActivity update) {
        // Asserts finishing first so a still-open update fails here instead of yielding a default
        // result code.
        assertTrue(update.isFinishing());
        return shadowOf(update).getResultCode();
    }

    private String string(String name) {
        // Looks the string up by resource name; an unknown name gives id 0, and getString then
        // throws.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
    }

    private static String md5(byte[] data) throws Exception {
        // BigInteger drops leading zero bytes, so %032x pads back to 32 hex digits; a digest
        // starting with byte 0x0a still yields "0a...".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }
}
