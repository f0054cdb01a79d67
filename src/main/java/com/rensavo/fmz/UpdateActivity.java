/*
 * Makes sure the game DLL in the app's files directory is current before the game runs, then hands
 * a result code back to the calling activity. onCreate builds the dialogs and calls startCheck,
 * which copies the DLL from the APK assets when needed. checkVersion then fetches a JSON patch
 * config on a worker thread and posts its verdict to versionHandler on the main thread. When a
 * newer patch exists, checkServerMD5 downloads md5.txt and handler compares it with the local DLL,
 * offering DownloadFileAsync when the hashes differ. Results go through quit, and the fields
 * basePath, patchVersion, patchDownLoadUrl, serverMD5 and alertDialog are set by one step and read
 * by the next in this order.
 */
package com.rensavo.fmz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * 热更新
 */

public class UpdateActivity extends Activity {
    /**
     * Id passed to showDialog and answered by onCreateDialog with the download progress bar.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    public static final String LOG_TAG = "FMZ Download";
    /**
     * PLATFORM is both the top-level key of the patch config JSON and a path segment of the
     * download URL; the next constants are keys inside that JSON or asset names.
     */
    private final String PLATFORM = "Android";
    private final String DEFAULT = "default";
    private final String PATCH = "patch";
    private final String MIN_APP_VERSION = "min_app_version";
    private final String URL = "url";
    private final String PATCH_VERSION = "patch_version";
    private final String PATCH_CONF_NAME = "patch.conf";

    /**
     * bundleversion and version are asset files read by startCheck; dllversion is written into the
     * files directory and records which version the DLL there came from.
     */
    private final String BUNDLE_VERSION_NAME = "bundleversion";
    private final String VERSION_NAME = "version";
    private final String DLL_NAME = "Assembly-CSharp.dll";
    private final String MD5_NAME = "md5.txt";
    private final String DLL_VERSION_NAME = "dllversion";
    /**
     * Set by startCheck from getFilesDir; the three paths below are built from it, so all stay
     * null until startCheck has read the assets.
     */
    private String basePath;
    private String dllPath;
    private String md5Path;
    private String dllVersionPath;

    /**
     * Created by onCreateDialog on the first download; quit dismisses it only if it exists.
     */
    private ProgressDialog mProgressDialog;
    /**
     * alertDialog holds whichever dialog is on screen; each step dismisses it before showing the
     * next, and quit dismisses it unconditionally.
     */
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    private AlertDialog.Builder warningBuilder;
    private AlertDialog.Builder downloadBuilder;
    /**
     * patchUrl and patchVersion come from the patch config in checkVersion; patchDownLoadUrl is
     * built from them in versionHandler case 1 and used by both download buttons.
     */
    private String patchUrl;
    private String patchVersion;
    private String patchDownLoadUrl;
    /**
     * Byte count from the DLL response header in checkServerMD5, shown in megabytes in the
     * download prompt; getContentLength gives -1 when the server sends no length.
     */
    private float dllSize;

    /**
     * Shared buffer for the patch config text, cleared at the start of each fetch so a retried
     * check does not append to earlier text.
     */
    StringBuilder builder = new StringBuilder();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "checking" dialog shown by startCheck; its only button quits with 200, one of the
        // codes that finishes the activity.
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getResources().getString(getResStr("CHECK_TITLE")));
        alertBuilder.setPositiveButton(
                getResources().getString(getResStr("QUIT")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(LOG_TAG, "被中断了");
                        UpdateActivity.this.quit(200,
                                getResources().getString(getResStr("EC_200")));
                    }
                }
        );

        // Warning dialog that quit shows for every code other than 0, 100 and 200, carrying the
        // failure text as its message.
        warningBuilder = new AlertDialog.Builder(this);
        warningBuilder.setTitle(
                getResources().getString(getResStr("EXCEPTION"))
        );
        warningBuilder.setPositiveButton(
                getResources().getString(getResStr("RETRY")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Until the patch's MD5 is known (no network, a failed check) the check runs again.
                        if (serverMD5 == null) {
                            startCheck();
                            return;
                        }
                        // Once serverMD5 is set, the check has already succeeded, so retry skips
                        // it and downloads the DLL again from patchDownLoadUrl.
                        new DownloadFileAsync().execute(patchDownLoadUrl + DLL_NAME);
                    }
                }
        );
        warningBuilder.setNegativeButton(
                getResources().getString(getResStr("QUIT")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateActivity.this.quit(200,
                                getResources().getString(getResStr("EC_200")));
                    }
                }
        );

        // Download prompt shown by handler when the hashes differ; handler sets its title to the
        // download size.
        downloadBuilder = new AlertDialog.Builder(this);
        downloadBuilder.setPositiveButton(
                getResources().getString(getResStr("COMMIT")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DownloadFileAsync().execute(patchDownLoadUrl + DLL_NAME);
                    }
                }
        );
        downloadBuilder.setNegativeButton(
                getResources().getString(getResStr("REFUSE")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateActivity.this.quit(200,
                                getResources().getString(getResStr("EC_200")));
                    }
                }
        );

        startCheck();
    }


    /**
     * Returns true as soon as any network reports CONNECTED; with no ConnectivityManager or no
     * networks listed it returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        if (info != null && info.length > 0) {
            for (int i = 0; i < info.length; i++) {
                System.out.println(i + "===状态===" + info[i].getState());
                System.out.println(i + "===类型===" + info[i].getTypeName());
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Runs on the main thread: reads the local config from assets, makes sure a DLL exists in the
     * files directory, then starts the network check.
     */
    private void startCheck() {
        // The check dialog is made non-cancelable, so the user leaves it only through its quit
        // button or when a later step replaces it.
        alertDialog = alertBuilder.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            // 1.check network
            if (!isNetworkAvailable()) {
                // Code 5 shows the warning dialog; serverMD5 is still null, so its retry button
                // reruns startCheck.
                quit(5, getResources().getString(getResStr("NO_NETWORK")));
                return;
            }
            // 2.get CDN
            // read patch.conf
            InputStream is = getAssets().open(PATCH_CONF_NAME);
            // available() is taken as the whole asset size and readFully fills exactly that many
            // bytes; asset text X becomes the config URL X/patchconfig.
            int patchLen = is.available();
            byte[] patchBuf = new byte[patchLen];
            new DataInputStream(is).readFully(patchBuf);
            String cdnUrl = new String(patchBuf, "UTF-8") + "/patchconfig";
            is.close();

            // 3.get localBundleVersion and localVersion
            // read bundleversion and version
            is = getAssets().open(BUNDLE_VERSION_NAME);
            int len = is.available();
            byte[] buf = new byte[len];
            new DataInputStream(is).readFully(buf);
            String localBundleVersion = new String(buf, "UTF-8");
            is.close();
            is = getAssets().open(VERSION_NAME);
            int versionSize = is.available();
            byte[] versionBuf = new byte[versionSize];
            new DataInputStream(is).readFully(versionBuf);
            String localVersion = new String(versionBuf, "UTF-8");
            is.close();

            // Files directory of this app; DLL, md5.txt and dllversion all live here.
            basePath = getFilesDir().getAbsolutePath();

            // check dir
            File baseFile = new File(basePath);
            if (!baseFile.exists()) {
                if (baseFile.mkdirs()) {
                    Log.i(LOG_TAG, "创建baseFile成功");
                }
            }

            dllPath = basePath + File.separator + DLL_NAME;
            md5Path = basePath + File.separator + MD5_NAME;
            dllVersionPath = basePath + File.separator + DLL_VERSION_NAME;

            Log.d(LOG_TAG, "basePath = " + basePath);
            Log.d(LOG_TAG, "dllPath = " + dllPath);
            Log.d(LOG_TAG, "md5Path = " + md5Path);
            Log.d(LOG_TAG, "dllVersionPath = " + dllVersionPath);


            // Location of the DLL inside the APK assets, the source for every copy.
            String srcDllPath = "bin" + File.separator + "Data" + File.separator
                    + "Managed" + File.separator + DLL_NAME;

            File dllVersionFile = new File(basePath, DLL_VERSION_NAME);


            // True when this run put a fresh copy of the DLL from the APK in place; checkVersion
            // turns it into code 3 unless a patch download follows.
            boolean firstCopyDll = false;
            // No dllversion means no DLL has been copied yet, so copy it and record the APK's
            // version.
            if (!dllVersionFile.exists()) {
                if (!copyFileFromAssets(srcDllPath, basePath, DLL_NAME)) {
                    return;
                }

                UpdateUtils.createFile(dllVersionPath);
                UpdateUtils.writeFile(localVersion, dllVersionFile);
                Log.d(LOG_TAG, "没有dllversion，copy dll， 写入dllversion " + localVersion);
                firstCopyDll = true;
            } else {
                // The DLL is replaced only when the APK version is strictly greater: APK 11 over
                // stored 10 copies, while APK 10 under stored 12, left by a patch download, keeps
                // the patched DLL.
                String v = UpdateUtils.readFile(dllVersionPath);
                int dllVersion = Integer.parseInt(v);
                // 对比packageVersion
                if (Integer.parseInt(localVersion) > dllVersion) {
                    if (!copyFileFromAssets(srcDllPath, basePath, DLL_NAME)) {
                        return;
                    }

                    UpdateUtils.writeFile(localVersion, dllVersionFile);
                    Log.d(LOG_TAG, "packageVersion " + localVersion + "大于" + "  dllversion " + v + " copy dll ，写入packageversion " + localVersion);
                    firstCopyDll = true;
                }
            }

            checkVersion(cdnUrl, localBundleVersion, localVersion, firstCopyDll);
        } catch (Exception e) {
            // Any exception in the asset reads, copies or version parsing ends in code 1 and the
            // warning dialog.
            Log.e(LOG_TAG, e.getMessage());
            quit(1, getResources().getString(getResStr("EC_1")));
        }
    }


    /**
     * Fetches and parses the patch config off the main thread and sends a single code to
     * versionHandler: 0 launch, 1 patch available, 2 app below minimum, 3 fresh copy from the APK.
     */
    private void checkVersion(String cdnUrl,
                              String localBundleVersion, String localVersion, boolean firstCopyDll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A looper is prepared for this thread and quit before loop, so loop returns
                    // at once and the thread ends; versionHandler and handler still deliver on the
                    // main thread they were created on.
                    Looper.prepare();

                    // 第1步，请求cdnUrl
                    Log.d(LOG_TAG, "cdnUrl = " + cdnUrl);
                    URL url = new URL(cdnUrl);
                    URLConnection cdnConn = url.openConnection();
                    cdnConn.setConnectTimeout(10 * 1000);
                    cdnConn.setReadTimeout(10 * 1000);
                    cdnConn.connect();


                    InputStream cdnInputStream = cdnConn.getInputStream();
                    cdnConn.getContentLength();
                    builder.delete(0, builder.length());

                    BufferedReader cdnBuffer
                            = new BufferedReader(new InputStreamReader(cdnInputStream));
                    String cdnTemp;
                    while ((cdnTemp = cdnBuffer.readLine()) != null) {
                        builder.append(cdnTemp);
                    }
                    cdnInputStream.close();

                    JSONObject totalObject = new JSONObject(builder.toString());
                    // Expected shape: {"Android": {"<bundle version>" or "default": {"patch":
                    // {"min_app_version", "url", "patch_version"}}}}; Android's getString also
                    // returns nested objects as JSON text, so each level is parsed again.
                    JSONObject platformObj = new JSONObject(totalObject.getString(PLATFORM));

                    String patchContent;
                    // An entry keyed by the exact bundle version wins; otherwise the default entry
                    // applies.
                    if (platformObj.has(localBundleVersion)) {
                        Log.i(LOG_TAG, "localVersion patch");
                        patchContent = platformObj.getString(localBundleVersion);
                    } else {
                        Log.i(LOG_TAG, "default patch");
                        patchContent = platformObj.getString(DEFAULT);
                    }

                    JSONObject patchContentObj = new JSONObject(patchContent);
                    JSONObject myPatch = new JSONObject(patchContentObj.getString(PATCH));
                    String minVersion = myPatch.getString(MIN_APP_VERSION);
                    // 取到下载地址和版本号
                    patchUrl = myPatch.getString(URL);
                    patchVersion = myPatch.getString(PATCH_VERSION);
                    Log.i(LOG_TAG, "patchUrl = " + patchUrl);
                    Log.i(LOG_TAG, "patchVersion = " + patchVersion);

                    // 判断是否弹窗更新
                    Message msg = Message.obtain();
                    if (skipForceUpdateApp(localBundleVersion, minVersion)) {
                        // 判断是否需要资源更新
                        if (Integer.parseInt(localVersion) < Integer.parseInt(patchVersion)) {
                            msg.what = 1;
                        } else {
                            msg.what = firstCopyDll ? 3 : 0;
                        }
                    } else {
                        Log.i(LOG_TAG, "即将引导强更");
                        msg.what = firstCopyDll ? 3 : 2;
                    }
                    versionHandler.sendMessage(msg);
                    Looper.myLooper().quitSafely();
                    Looper.loop();

                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                    Message msg = Message.obtain();
                    msg.what = 7;
                    msg.obj = e.getMessage();
                    handler.sendMessageDelayed(msg, 3000);
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Returns true when the app may run without a forced update, comparing dotted versions field
     * by field as integers: local 1.10 against minimum 1.9 is true, local 1.2.3 against 1.3.0 is
     * false, equal versions are true.
     */
    private boolean skipForceUpdateApp(String localBundleVersion, String minBundleVersion) {
        try {
            String[] loc = localBundleVersion.split("\\.");
            String[] min = minBundleVersion.split("\\.");
            int locLen = loc.length;
            int minLen = min.length;
            Log.i(LOG_TAG, "localBundleVersion = " + localBundleVersion + ", len = " + locLen);
            Log.i(LOG_TAG, "minBundleVersion = " + minBundleVersion + ", len = " + minLen);
            // Versions with different field counts, e.g. 1.2 against 1.2.0, are not compared and
            // count as up to date.
            if (locLen != minLen) {
                Log.e(LOG_TAG, "length can not match" + ", local is " + locLen + ", minLen is " + minLen);
                return true;
            }

            for (int i = 0; i < locLen; i++) {
                if (Integer.parseInt(min[i]) ==
                        Integer.parseInt(loc[i])) {
                    continue;
                } else {
                    return Integer.parseInt(min[i]) < Integer.parseInt(loc[i]);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return true;
        }
    }


    /**
     * Created with the activity, so it runs on the main thread and may touch dialogs; it acts on
     * the code chosen by checkVersion.
     */
    private Handler versionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int code = msg.what;
            Log.d(LOG_TAG, "code = " + code);
            switch (code) {
                case 0: {
                    // open game
                    Log.d(LOG_TAG, "版本一致,直接启动游戏");
                    quit(0,
                            getResources().getString(getResStr("EC_0")));
                }
                break;
                case 1: {
                    try {
                        // DLL更新
                        patchDownLoadUrl = patchUrl + "/" + PLATFORM + "/" + patchVersion + "/";
                        patchDownLoadUrl = patchDownLoadUrl.toLowerCase();
                        // 2. 比较新DLL的和当前的MD5是否一致
                        checkServerMD5(patchDownLoadUrl, basePath, MD5_NAME, DLL_NAME);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                        quit(2, getResources().getString(getResStr("EC_2")));
                    }
                }
                break;
                // An app below the minimum version still launches with 0; this activity does not
                // update the app itself.
                case 2: {
                    Log.i(LOG_TAG, "直接启动游戏，等待强行更新APK");
                    quit(0,
                            getResources().getString(getResStr("EC_0")));
                }
                break;
                // The DLL was just copied from the APK and no patch is needed, so the activity
                // ends with 100 instead of 0.
                case 3:
                    Log.i(LOG_TAG, "首次copy dll，重启游戏");
                    quit(100, getResources().getString(getResStr("EC_0")));
                    break;
                // Any other code must carry its message text in msg.obj.
                default: {
                    Log.e(LOG_TAG, msg.obj.toString());
                    quit(code, msg.obj.toString());
                }
            }
        }
    };

    /**
     * 获取服务端MD5码
     *
     * @param urlStr  URL字符串
     * @param path    下载保存的地址
     * @param md5Name md5文件名
     * @param dllName dll文件名
     */
    private void checkServerMD5(final String urlStr, final String path,
                                final String md5Name, final String dllName) {
        // On a worker thread, reads the DLL size from its response header, saves the server's
        // md5.txt into path, then posts code 0 to handler, which compares the hashes on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    URL url = new URL(urlStr + dllName);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.connect();
                    // The DLL connection is only used for its header and then closed; the cast
                    // requires an HTTP or HTTPS URL.
                    dllSize = conn.getContentLength();
                    ((HttpURLConnection) conn).disconnect();

                    url = new URL(urlStr + md5Name);
                    conn = url.openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.connect();
                    InputStream inStream = conn.getInputStream();
                    // Any older md5.txt is removed first so the file holds only the hash just
                    // received.
                    File file = new File(path, md5Name);
                    if (file.exists()) {
                        file.delete();
                    }
                    byte[] buf = new byte[1024];
                    int ch;
                    OutputStream os = new FileOutputStream(file);
                    while ((ch = inStream.read(buf)) != -1) {
                        os.write(buf, 0, ch);
                    }
                    os.close();
                    inStream.close();

                    Message msg = Message.obtain();
                    msg.what = 0;
                    handler.sendMessage(msg);
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                    Message msg = Message.obtain();
                    msg.what = 7;
                    // Failures show the fixed EC_7 text after 3 seconds; serverMD5 is still unset,
                    // so retry reruns the whole check.
                    msg.obj = getResources().getString(getResStr("EC_7"));
                    handler.sendMessageDelayed(msg, 3000);
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * serverMD5 is null until handler case 0 reads md5.txt; the warning dialog's retry branches on
     * it. clientMD5 is the hash of the local DLL, later of the downloaded file.
     */
    private String serverMD5;
    private String clientMD5;

    /**
     * Main-thread half of checkServerMD5: code 0 compares hashes, code 7 reports a failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish, such as a delayed code 7, are dropped.
            if (isActivityFinishing()) {
                return;
            }
            int code = msg.what;
            switch (code) {
                case 0: {
                    try {
                        // 读取serverMD5值
                        serverMD5 = UpdateUtils.readFile(md5Path);
                        Log.i(LOG_TAG, "serverMD5 = " + serverMD5);

                        // 获取运行DLL的MD5值
                        File file = new File(basePath, DLL_NAME);
                        clientMD5 = UpdateUtils.getMd5ByFile(file);
                        Log.i(LOG_TAG, "clientMD5 = " + clientMD5);
                        // 5. MD5码不一致,则弹窗下载新的DLL

                        if (clientMD5 != null && clientMD5.equals(serverMD5)) {
                            Log.i(LOG_TAG, "直接启动游戏");
                            quit(0,
                                    getResources().getString(getResStr("EC_0")));
                        } else {
                            Log.i(LOG_TAG, "下载新dll");
                            // The size is shown in megabytes as a float, e.g. 3145728 bytes gives
                            // 3.0.
                            downloadBuilder.setTitle(
                                    String.format(
                                            getResources().getString(getResStr("WARNNING")),
                                            dllSize / 1024 / 1024
                                    )
                            );
                            alertDialog.dismiss();
                            alertDialog = downloadBuilder.show();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.setCancelable(false);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                        quit(7, e.getMessage().toString());
                    }

                }
                break;
                case 7: {
                    Log.e(LOG_TAG, msg.obj.toString());
                    quit(code, msg.obj.toString());
                }
                break;
            }
        }
    };

    /**
     * Copies an asset into dir/fileName in 1 KB chunks, overwriting any existing file; on failure
     * it shows the code 3 warning and returns false, and the caller must stop.
     */
    private boolean copyFileFromAssets(String assetDir, String dir, String fileName) {
        InputStream in = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
        try {
            in = getAssets().open(assetDir);
            file = new File(dir, fileName);
            fileOutputStream = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int ch;
            while ((ch = in.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, ch);
            }
            fileOutputStream.flush();
            in.close();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            quit(3, getResources().getString(getResStr("EC_3")));
            return false;
        }
    }

    /**
     * 检查创建目录及其文件
     */
    public void checkAndCreateDirectory(String dirPath, String fName) {
        // Creates the directory and an empty file when missing; a failure to create the file shows
        // code 4 with the full path.
        File dir = new File(dirPath);
        if (!dir.exists()) {
            //create folder
            dir.mkdirs();
        }
        File file = new File(dirPath, fName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                String str = getResources().getString(getResStr("EC_4")) + dirPath
                        + "/" + fName;
                Log.i(LOG_TAG, str + ",error: " + e.getMessage());
                quit(4, str);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setTitle(getResources().getString(getResStr("DOWNLOADING")));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Downloads the DLL, checks its MD5 against serverMD5, swaps it in, and reports a code to
     * quit: 100 done, 5 download error, 6 hash mismatch.
     */
    class DownloadFileAsync extends AsyncTask<String, String, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 显示进度
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected Integer doInBackground(String... aurl) {
            FileOutputStream out = null;
            InputStream inputStream = null;
            try {
                //设置你的连接的地址
                URL url = new URL(aurl[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(1000 * 30);
                httpURLConnection.setReadTimeout(1000 * 30);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();
                // Total size used for the percentage; content length -1 means the server sent
                // none.
                int length = httpURLConnection.getContentLength();
                Log.i(LOG_TAG, "下载开始" + ", length=" + length);

                // The running DLL is replaced only by a whole download that passes the MD5 check.
                File outputFile = UpdateUtils.createFile(dllPath + ".tmp");
                out = new FileOutputStream(outputFile);
                int code = httpURLConnection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    inputStream = httpURLConnection.getInputStream();

                    byte data[] = new byte[1024];
                    int count;
                    long fileSize = 0;
                    // The download prompt is closed once the server answers 200.
                    alertDialog.dismiss();
                    while ((count = inputStream.read(data)) > 0) {
                        fileSize += count;
                        // Percentage of bytes received so far: 524288 of 2097152 bytes gives 25.
                        int progress = (int) (fileSize * 100 / length);
                        //发布
                        publishProgress("" + progress);
                        out.write(data, 0, count);
                    }
                    out.close();
                    Log.i(LOG_TAG, "下载结束" + ", ");

                    // MD5校验
                    clientMD5 = UpdateUtils.getMd5ByFile(outputFile);
                    Log.i(LOG_TAG, "newMd5 = " + clientMD5);

                    // On mismatch the .tmp file stays and the DLL is untouched; the next try's
                    // FileOutputStream overwrites the .tmp.
                    if (!serverMD5.equals(clientMD5)) {
                        return 6;
                    }
                    // The verified file takes the DLL's name; a failed rename throws and ends as
                    // code 5.
                    if (!outputFile.renameTo(new File(dllPath))) {
                        throw new IOException("rename failed");
                    }
                    Log.i(LOG_TAG, "重启游戏");
                    return 100;
                } else {
                    Log.i(LOG_TAG, "链接出错"
                            + ", code=" + code
                            + "msg:" + httpURLConnection.getErrorStream()
                    );
                    throw new IllegalStateException("链接出错");
                }
            } catch (Exception e) {
                Log.i(LOG_TAG, "下载异常," + e.getMessage());
                return 5;
            } finally {
                // On success out was already closed; closing a FileOutputStream again has no
                // effect.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread with the percentage string from doInBackground.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(Integer result) {
            String resultMsg;
            switch (result) {
                case 100:
                    // 下载完成，写入版本
                    File file = new File(dllVersionPath);
                    UpdateUtils.writeFile(patchVersion, file);
                    Log.d(LOG_TAG, "下载完成写入dllversion " + patchVersion);
                    resultMsg = getResources().getString(getResStr("EC_100"));
                    break;
                case 5:
                    resultMsg = getResources().getString(getResStr("EC_5"));
                    break;
                case 6:
                    resultMsg = getResources().getString(getResStr("EC_6"));
                    break;
                default:
                    resultMsg = getResources().getString(getResStr("EC_999"));
            }

            quit(result, resultMsg);
        }
    }


    /**
     * Single exit for every outcome; it ignores calls once the activity is finishing.
     */
    private void quit(int code, String msg) {
        if (isActivityFinishing()) {
            return;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // 0 (launch), 100 (DLL replaced or freshly copied) and 200 (user quit) finish the
        // activity, returning the code and the text under "msg" as its result.
        switch (code) {
            case 100:
            case 200:
            case 0:
                alertDialog.dismiss();
                Intent data = new Intent();
                data.putExtra("msg", msg);
                setResult(code, data);
                finish();
                break;
            // Every other code replaces the current dialog with the non-cancelable warning dialog
            // showing msg.
            default:
                warningBuilder.setMessage(msg);
                alertDialog.dismiss();
                alertDialog = warningBuilder.show();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                break;
        }
    }

    private boolean isActivityFinishing() {
        return isFinishing();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up a string resource id by name at run time; getIdentifier returns 0 for an unknown
     * name, and getString then throws Resources.NotFoundException.
     */
    private int getResStr(String res) {
        return getResources().getIdentifier(res, "string",
                getPackageName());
    }
}
