/*
 * Robolectric tests that start UnityPlayerActivity as the system would and check, through
 * ShadowLog, what reaches UnityPlayer and the SDK's log tag: the startup view and message, each
 * lifecycle and result callback, a landscape configuration change, and the data path and asset
 * reads.
 */
package com.rensavo.fmz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * Collects only the message text of every log line under tag, in logging order, so tests can
     * search the list or a joined string.
     */
    static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void startsAsAndroidStartsIt() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof FMZApplication);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // List contains needs an exact whole-message match, not a substring.
        assertTrue(messages(UnityPlayerActivity.TAG).contains("初始化成功"));
    }

    @Test
    public void lifecycleIntentsAndResultsReachTheSdk() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        Intent intent = new Intent("game.NEW");
        controller.newIntent(intent);
        assertEquals(intent, activity.getIntent());
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
        shadowOf(activity).callOnActivityResult(7, 0, null);
        // Adding the land qualifier changes the resource configuration, which is then passed to
        // the activity as a configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getApplicationContext().getResources().getConfiguration()));
        // The same instance means the change reached the running activity instead of recreating
        // it.
        assertSame(activity, controller.get());
        assertTrue(String.join("\n", messages(UnityPlayer.TAG)).contains("configurationChanged"));
        controller.pause().stop().destroy();
        // Runs anything still queued on the main looper before the SDK log is read.
        shadowOf(Looper.getMainLooper()).idle();
        String log = String.join("\n", messages("PritatixSDK"));
        // Each event is checked as a substring of the joined SDK log, so order is not checked and
        // each need appear only once; the null in the onActivityResult entry is the null data
        // intent passed above.
        for (String event : new String[]{"onStart", "onResume", "onNewIntent Intent { act=game.NEW }",
                "onRequestPermissionsResult 1 [android.permission.RECORD_AUDIO] [0]", "onActivityResult 7 0 null",
                "onConfigurationChanged", "land", "onPause", "onStop", "onDestroy"}) {
            assertTrue(event, log.contains(event));
        }
    }

    @Test
    public void dataPathAndAssets() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/DataX", activity.getDataPath());
        byte[] expected;
        try (InputStream in = activity.getAssets().open("pritatix_sdk.properties")) {
            expected = in.readAllBytes();
        }
        // GetAssetsData must return exactly the bytes of reading the asset directly, and null
        // rather than throwing for a missing path.
        assertArrayEquals(expected, activity.GetAssetsData("pritatix_sdk.properties"));
        assertNull(activity.GetAssetsData("no/such/asset"));
    }
}
