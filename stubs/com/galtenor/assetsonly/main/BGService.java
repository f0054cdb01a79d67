package com.galtenor.assetsonly.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.galtenor.assetsonly.base.BwbxUtilHelper;
import com.galtenor.assetsonly.base.ConfigUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the asset-download SDK core's background service (small working replacement).
 * bwbxdla: downloads the asset server's resource list (LEBIAN_SERVER/res/list.json) into the
 * cache path, recording sizes and progress in BwbxUtilHelper.PREFS and broadcasting progress and
 * the result; fw type 1: restarts the game; gameverchk: compares LEBIAN_SERVER/version/
 * (customChannel or "default").json with the host's versionCode and broadcasts updateInfo.
 */
public class BGService extends Service {
    private static final String TAG = "BGService";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean cancelled;
    private Future<?> current;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(BwbxUtilHelper.ACTION_DOWNLOAD)) {
            download(intent);
        } else if (action.equals("com.galtenor.open.action.fw") && intent.getIntExtra("type", 0) == 1) {
            restartGame();
        } else if (action.equals("com.galtenor.open.action.gameverchk") && intent.getBooleanExtra("queryUpdate", false)) {
            queryUpdate(intent.getStringExtra("customChannel"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent intent) {
        if (intent.getBooleanExtra("cancel", false)) {
            cancelled = true;
            return;
        }
        int type = intent.getIntExtra("dlsType", 0);
        if (type == 3) {
            final String path = intent.getStringExtra("filePath");
            worker.submit(() -> {
                try {
                    fetch("/res/" + path, new File(BwbxUtilHelper.getResCachePath(this), path));
                } catch (Exception e) {
                    Log.w(TAG, "single file " + path + ": " + e);
                }
            });
            return;
        }
        if (prefs().getBoolean(BwbxUtilHelper.CLOSED, false)) {
            Log.i(TAG, "download closed, request refused");
            return;
        }
        if (intent.getBooleanExtra("downloadingCheck", false) && current != null && !current.isDone() && !cancelled) {
            return;
        }
        if (prefs().getBoolean(BwbxUtilHelper.SHOW_IMMEDIATELY, false)) {
            startActivity(new Intent(this, RemainingResActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        current = worker.submit(this::downloadAll);
    }

    private void downloadAll() {
        if (prefs().getBoolean(BwbxUtilHelper.CLOSED, false)) {
            Log.i(TAG, "download closed, queued download dropped");
            return;
        }
        cancelled = false;
        prefs().edit().putBoolean(BwbxUtilHelper.DOWNLOADING, true).commit();
        int result = 0;
        try {
            JSONArray files = new JSONObject(new String(fetch("/res/list.json", null), "UTF-8")).getJSONArray("files");
            long total = 0;
            long small = 0;
            boolean smallPkg = false;
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                total += f.getLong("size");
                if (f.optBoolean("small")) {
                    small += f.getLong("size");
                    smallPkg |= !inApk(f.getString("name"));
                }
            }
            prefs().edit().putLong(BwbxUtilHelper.TOTAL_SIZE, total).putLong(BwbxUtilHelper.SMALL_RES_SIZE, small)
                    .putBoolean(BwbxUtilHelper.SMALL_PKG, smallPkg).commit();
            long done = 0;
            for (int i = 0; i < files.length() && !cancelled; i++) {
                JSONObject f = files.getJSONObject(i);
                File out = new File(BwbxUtilHelper.getResCachePath(this), f.getString("name"));
                if (out.length() != f.getLong("size")) {
                    fetch("/res/" + f.getString("name"), out);
                }
                done += f.getLong("size");
                prefs().edit().putLong(BwbxUtilHelper.CURRENT_SIZE, done).commit();
                Intent progress = new Intent(BwbxUtilHelper.ACTION_PROPORTION).setPackage(getPackageName());
                sendBroadcast(progress.putExtra("proportion", total > 0 ? (int) (done * 100 / total) : 100));
            }
            if (!cancelled) {
                prefs().edit().putBoolean(BwbxUtilHelper.FINISHED, true).commit();
            }
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + e);
            result = -1;
        }
        prefs().edit().putBoolean(BwbxUtilHelper.DOWNLOADING, false).commit();
        if (!cancelled) {
            sendBroadcast(new Intent(BwbxUtilHelper.ACTION_RES_INFO).setPackage(getPackageName()).putExtra("result", result));
        }
    }

    private void queryUpdate(final String customChannel) {
        getSharedPreferences("lebian_module_gameinfo", MODE_PRIVATE).edit().putBoolean("queryUpdating", true).commit();
        new Thread(() -> {
            int result;
            try {
                String path = "/version/" + (customChannel == null ? "default" : customChannel) + ".json";
                JSONObject version = new JSONObject(new String(fetch(path, null), "UTF-8"));
                int host = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                result = version.getInt("versionCode") > host ? 1 : 0;
            } catch (Exception e) {
                Log.w(TAG, "version check failed: " + e);
                result = -5;
            }
            getSharedPreferences("lebian_module_gameinfo", MODE_PRIVATE).edit().remove("queryUpdating").commit();
            sendBroadcast(new Intent("com.galtenor.open.action.updateInfo").setPackage(getPackageName()).putExtra("result", result));
        }).start();
    }

    /**
     * Not while the game unpacks resources; otherwise the launcher activity is started again
     * shortly and the game's process ended.
     */
    private void restartGame() {
        if (prefs().getBoolean(BwbxUtilHelper.EXTRACTING, false)) {
            Log.i(TAG, "resources being extracted, no restart");
            return;
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 300, pi);
        Process.killProcess(getSharedPreferences("lebian_base", MODE_PRIVATE).getInt("mainPid", Process.myPid()));
    }

    /**
     * GETs a path on the asset server; with a target file, writes the answer there instead of
     * returning it.
     */
    private byte[] fetch(String path, File target) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(ConfigUtil.getString(this, "LEBIAN_SERVER") + path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        try (InputStream in = conn.getInputStream()) {
            if (target != null) {
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    private boolean inApk(String name) {
        try {
            getAssets().open(name).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(BwbxUtilHelper.PREFS, MODE_PRIVATE);
    }
}
