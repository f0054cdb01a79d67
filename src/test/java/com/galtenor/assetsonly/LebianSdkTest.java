/*
 * Exercises the LebianSdk entry points under Robolectric in one simulated app, flipping its
 * manifest meta-data switches per case through setting(). Static SDK instances are cleared before
 * each case and each simulated start. Service starts the SDK requests are only recorded until
 * serve() hands them to one BGService. Asynchronous outcomes are polled with await(), and the
 * download and update cases talk to an HTTP server on port 18080.
 */
package com.galtenor.assetsonly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import com.galtenor.assetsonly.base.BwbxUtilHelper;
import com.galtenor.assetsonly.base.SdkLoader;
import com.galtenor.assetsonly.main.BGService;
import com.galtenor.assetsonly.main.RemainingResActivity;
import com.galtenor.assetsonly.reflect.android.app.ActivityThreadRef;
import com.rensavo.fmz.FMZApplication;
import com.rensavo.stub.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LebianSdkTest {
    private Application app;
    private BGService service;
    /**
     * Codes passed to the callbacks under test, in arrival order; cases clear it between phases
     * and compare whole lists, so an extra or missing call fails them.
     */
    private final List<Integer> results = new ArrayList<>();
    /** Counted as delivered on the main looper: the service's thread adds to the sent list while the test reads it. */
    private int resInfoBroadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BGService.class).create().get();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resInfoBroadcasts++;
            }
        }, new IntentFilter(BwbxUtilHelper.ACTION_RES_INFO));
        freshProcess();
    }

    /** The SDK's statics as in a new process. */
    private static void freshProcess() throws Exception {
        // Sets the private static field named instance to null in each class by reflection; a
        // class without that field makes getDeclaredField throw and the case fail.
        for (Class<?> c : new Class<?>[]{LBSdkHelper.class, SdkLoader.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        SdkLoader.MUST_CL = null;
    }

    /** The app's Application started as Android does, in a new process. */
    private void startApp() throws Exception {
        freshProcess();
        FMZApplication a = new FMZApplication();
        // attachBaseContext is protected in ContextWrapper, so it is called by reflection, before
        // onCreate as on a real start.
        java.lang.reflect.Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(a, app.getBaseContext());
        a.onCreate();
    }

    private void setting(String key, boolean value) {
        // Writes into the meta-data of the package info held by the shadow package manager, in
        // place; the cases use it for USE_LEBIAN and START_CHECK_PRIVACY_PERMISSION.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean(key, value);
    }

    /** Hands every service start so far to the one BGService, as Android would. */
    private void serve() {
        // getNextStartedService removes each intent it returns, so a later serve() hands over only
        // newer starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 250 rounds of about 20 ms, roughly 5 s, each idling the main looper so posted
        // callbacks and broadcasts run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }


    @Test
    public void startAttachFollowsPrivacyAndSetting() throws Exception {
        setting("START_CHECK_PRIVACY_PERMISSION", true);
        // Puts two providers into the current ActivityThread's bound-application data: one named
        // under the gameplugin proxy package and one app provider.
        Object bindData = ActivityThreadRef.mBoundApplication.get(ActivityThreadRef.currentActivityThread());
        ProviderInfo plugin = new ProviderInfo();
        plugin.name = "com.galtenor.kxqp.platform.proxy.gameplugin.Provider0";
        plugin.applicationInfo = new ApplicationInfo(app.getApplicationInfo());
        ProviderInfo other = new ProviderInfo();
        other.name = "com.rensavo.fmz.Provider";
        // Both share one ApplicationInfo object, so the asserts after startApp hold only if the
        // plugin provider gets a separate ApplicationInfo while the shared one keeps the app's
        // package.
        other.applicationInfo = plugin.applicationInfo;
        Field providers = bindData.getClass().getDeclaredField("providers");
        providers.setAccessible(true);
        providers.set(bindData, new ArrayList<>(Arrays.asList(plugin, other)));

        startApp();
        assertTrue(ShadowLog.getLogsForTag("LebianCore").isEmpty());
        assertEquals("com.lbsdk.removed.x.y.z", plugin.applicationInfo.packageName);
        assertEquals(app.getPackageName(), other.applicationInfo.packageName);

        // Recording consent returns true, writes the lebian_privacy marker in the app's data
        // directory, logs the attach and stores the APK's modification time as lastVersionSdk.
        assertTrue(LebianSdk.setPrivacyChecked(app, app));
        assertTrue(new File(app.getCacheDir().getParent(), "lebian_privacy").exists());
        assertEquals("attached in com.rensavo.fmz", ShadowLog.getLogsForTag("LebianCore").get(0).msg);
        assertEquals(new File(app.getPackageCodePath()).lastModified(),
                app.getSharedPreferences("lebian_base", 0).getLong("lastVersionSdk", 0));

        // An update of an app that ran the SDK before: consent is taken as given.
        new File(app.getCacheDir().getParent(), "lebian_privacy").delete();
        // With the marker and consent prefs gone, only lastVersionSdk = 1, unlike the APK time,
        // records the earlier run.
        app.getSharedPreferences("lebian_privacy", 0).edit().clear().commit();
        app.getSharedPreferences("lebian_base", 0).edit().putLong("lastVersionSdk", 1).commit();
        ShadowLog.clear();
        startApp();
        assertEquals(2, ShadowLog.getLogsForTag("LebianCore").size());
        assertTrue(new File(app.getCacheDir().getParent(), "lebian_privacy").exists());

        setting("USE_LEBIAN", false);
        // With USE_LEBIAN off, attachBaseContext returns true only for the main process (empty
        // suffix) and false for :lebian and :lbmain; each suffix doubles as the assert message.
        for (String proc : new String[]{":lebian", ":lbmain", ""}) {
            ShadowProcess.setProcessName(app.getPackageName() + proc);
            freshProcess();
            assertEquals(proc, proc.isEmpty(), LBSdkHelper.getInstance(app).attachBaseContext(app, app.getBaseContext()));
        }
        // A process whose name can't be read is let through.
        ShadowProcess.setProcessName(null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        freshProcess();
        assertTrue(LBSdkHelper.getInstance(app).attachBaseContext(app, app.getBaseContext()));
    }

    @Test
    public void downloadFullResAndItsState() throws Exception {
        // Serves the files under stubs/www on port 18080; stopped in finally so the next case can
        // bind the port.
        StandInServer server = new StandInServer(18080, new File("stubs/www"));
        try {
            setting("USE_LEBIAN", false);
            // getDownloadProportion answers -1 with the SDK off and -4 without an active network;
            // the network is put back straight after.
            LebianSdk.getDownloadProportion(app, results::add);
            setting("USE_LEBIAN", true);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            LebianSdk.getDownloadProportion(app, results::add);
            shadowOf(cm).setActiveNetworkInfo(network);
            assertEquals(Arrays.asList(-1, -4), results);
            assertFalse(LebianSdk.isSmallPkg(app));

            // Closed: the service refuses, and the start timeout answers.
            results.clear();
            LebianSdk.closeDownload(app);
            // closeDownload itself queues a start with cancel=true; peek leaves it queued, so
            // serve() delivers it ahead of the downloadFullRes start.
            assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("cancel", false));
            LebianSdk.downloadFullRes(app, results::add);
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(Arrays.asList(-2), results);

            results.clear();
            List<Integer> progress = new ArrayList<>();
            // Reopened, with the load screen requested at once, the download opens
            // RemainingResActivity, answers 0, and the listener registered before it gets a single
            // 28.
            LebianSdk.openDownload(app);
            LebianSdk.openShowLoadAnimImmediately(app);
            LebianSdk.getDownloadProportion(app, progress::add);
            LebianSdk.downloadFullRes(app, results::add);
            serve();
            assertEquals(RemainingResActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // Done at three RES_INFO broadcasts with DOWNLOADING stored false; the default true
            // makes a missing flag count as still running.
            await(() -> resInfoBroadcasts == 3 && !app.getSharedPreferences(BwbxUtilHelper.PREFS, 0).getBoolean(BwbxUtilHelper.DOWNLOADING, true));
            assertEquals(Arrays.asList(0), results);
            assertEquals(Arrays.asList(28), progress);
            LebianSdk.getDownloadProportion(app, progress::add);
            assertEquals(100, (int) progress.get(1));
            assertTrue(LebianSdk.isDownloadFinished(app));
            assertTrue(LebianSdk.isSmallPkg(app));
            // 66 bytes downloaded of 66, while getTotalSize(app, false) gives 11, the length of
            // voice.bin.
            assertEquals(66, LebianSdk.getCurrentDlSize(app));
            assertEquals(66, LebianSdk.getTotalSize(app));
            assertEquals(11, LebianSdk.getTotalSize(app, false));
            File voice = new File(LebianSdk.getResCachePath(app), "data/voice.bin");
            assertEquals(11, voice.length());

            // singleFileDownload answers 1 while the file exists and 0 once it is deleted; serving
            // that start brings the file back at 11 bytes.
            assertEquals(1, LebianSdk.singleFileDownload(app, "data/voice.bin"));
            voice.delete();
            assertEquals(0, LebianSdk.singleFileDownload(app, "data/voice.bin"));
            serve();
            await(() -> voice.length() == 11);

            shadowOf(app).clearNextStartedActivities();
            // With the immediate load screen off, twiceLoad queues a cancel start; serving it
            // yields a fourth RES_INFO broadcast and opens no activity.
            LebianSdk.closeShowLoadAnimImmediately(app);
            LebianSdk.twiceLoad(app);
            Intent cancel = shadowOf(app).peekNextStartedService();
            assertTrue(cancel.getBooleanExtra("cancel", false));
            serve();
            await(() -> resInfoBroadcasts == 4);
            assertNull(shadowOf(app).getNextStartedActivity());

            LebianSdk.showDownloadRemainingRes(app);
            assertEquals(RemainingResActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void progressWithNothingRunningAnswersWhatIsRecorded() {
        // 33 of 66 recorded with nothing running: no answer at 9 s of looper time, then 50 one
        // second later, since 33 * 100 / 66 = 50.
        app.getSharedPreferences(BwbxUtilHelper.PREFS, 0).edit()
                .putLong(BwbxUtilHelper.TOTAL_SIZE, 66).putLong(BwbxUtilHelper.CURRENT_SIZE, 33).commit();
        LebianSdk.getDownloadProportion(app, results::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(50), results);
    }

    @Test
    public void queryUpdate() throws Exception {
        StandInServer server = new StandInServer(18080, new File("stubs/www"));
        try {
            // A null channel answers 0 and channel beta answers 1, each once its service start is
            // served.
            LebianSdk.queryUpdate(app, results::add, null);
            serve();
            await(() -> results.size() == 1);
            LebianSdk.queryUpdate(app, results::add, "beta");
            serve();
            await(() -> results.size() == 2);
            assertEquals(Arrays.asList(0, 1), results);

            // A check already running: only a custom channel starts another.
            app.getSharedPreferences("lebian_module_gameinfo", 0).edit().putBoolean("queryUpdating", true).commit();
            // With queryUpdating true, no service start is queued; null callbacks suffice since
            // only queued starts are checked.
            LebianSdk.queryUpdate(app, null, null);
            assertNull(shadowOf(app).getNextStartedService());
            app.getSharedPreferences("lebian_module_gameinfo", 0).edit().putBoolean("queryUpdating", true).commit();
            LebianSdk.queryUpdate(app, null, "beta");
            assertEquals("beta", shadowOf(app).getNextStartedService().getStringExtra("customChannel"));

            results.clear();
            setting("USE_LEBIAN", false);
            LebianSdk.queryUpdate(app, results::add, null);
            assertEquals(Arrays.asList(-3), results);
            setting("USE_LEBIAN", true);
        } finally {
            server.stop();
        }

        CountDownLatch release = new CountDownLatch(1);
        // A second server on the same port accepts the request and blocks its handler until
        // release is counted down, so the query can only time out.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        silent.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        silent.start();
        try {
            results.clear();
            LebianSdk.queryUpdate(app, results::add, null);
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(Arrays.asList(-4), results);
            release.countDown();
            // After release the query's thread finishes and removes the queryUpdating key; waiting
            // for that keeps it from running into the next case.
            await(() -> !app.getSharedPreferences("lebian_module_gameinfo", 0).contains("queryUpdating"));
        } finally {
            // Counted down again so a failing assert can't leave the handler blocked when the
            // server stops.
            release.countDown();
            silent.stop(0);
        }
    }

    @Test
    public void restartAfterUpdateAndHostInfo() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        LebianSdk.setResExtracting(app, true);
        LebianSdk.restartGame(app);
        serve();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        LebianSdk.setResExtracting(app, false);
        LebianSdk.restartGame(app);
        serve();
        // Only with extraction off does restartGame schedule an alarm, whose PendingIntent
        // launches UnityPlayerActivity, and kill the process, as ShadowProcess records.
        Intent launch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.rensavo.fmz.UnityPlayerActivity", launch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // afterUpdate is false in the main process and true once the name ends in :lbmain; the
        // host package info gives versionCode 1 and the app's package.
        assertFalse(LebianSdk.afterUpdate());
        assertEquals(1, LebianSdk.getHostPackageInfo(app).versionCode);
        ShadowProcess.setProcessName(app.getPackageName() + ":lbmain");
        assertTrue(LebianSdk.afterUpdate());
        assertEquals(app.getPackageName(), LebianSdk.getHostPackageInfo(app).packageName);

        setting("USE_LEBIAN", false);
        LebianSdk.restartGame(app);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
