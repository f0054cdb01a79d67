/*
 * Runs the game in a UnityPlayer view, starts the PritatixManager bridge, then opens another
 * activity whose result decides whether the game goes on, restarts its process or exits. Most
 * lifecycle callbacks call the superclass, then the UnityPlayer, then PritatixManager; onDestroy
 * instead quits Unity before the superclass runs. Key, touch and motion input is handed to Unity.
 * The class also builds a writable data folder path and reads whole asset files into byte arrays.
 */
package com.rensavo.fmz;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.pritatix.sdk.callback.Callable;
import com.rensavo.pritatix.PritatixManager;
import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hosts the Unity view and passes lifecycle, input, permission and activity results on to both the
 * UnityPlayer and PritatixManager.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Created in onCreate and then used with no null check by every later callback and input
     * handler, so none of them may run before onCreate.
     */
    protected UnityPlayer mUnityPlayer;
    public static final String TAG = "FMZ UnityPlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Stores this activity as the static target of every PritatixManager call, so none of those
        // calls may run before this line.
        PritatixManager.init(this, new Callable<Boolean>() {
            @Override
            public void call(Boolean result) {
                Log.e(TAG,"初始化成功");
            }
        });
        // Runs after the SDK init call has gone out; the outcome of the launched screen comes back
        // later in onActivityResult with request code 1000.
        checkDll();
    }

    /**
     * 检查Dll
     */
    private void checkDll() {
        String className = "com.rensavo.fmz.UpdateActivity";
        try {
            // The class is found by name at run time, so the build does not need it at compile
            // time; if it is absent the activity finishes and the game does not continue.
            Class<?> clazz = Class.forName(className);
            Intent intent = new Intent(this, clazz);
            startActivityForResult(intent, 1000);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the SDK first, whatever its request code; only code 1000, started
        // by checkDll, is handled here.
        PritatixManager.onActivityResult(requestCode, resultCode, data);
        Log.i("MainA", requestCode + "+++++++++" + resultCode);
        if (requestCode == 1000) {
            // Activity.RESULT_CANCELED is 0, so a launched screen that finishes without setting a
            // result, or is backed out of, takes the continue branch; RESULT_OK is -1 and falls to
            // default, which exits.
            switch (resultCode) {
                case 0:
                    /**
                     * 继续启动
                     */
                    Log.i("MainA", "dll 没有更新。继续启动");
                    break;
                case 100:
                    /**
                     * dll 有更新，需要重启
                     */
                    Log.i("MainA", "dll 有更新。重新启动应用");
                    restartApp();
                    break;
                default:
                    /**
                     * 其他结果，退出应用
                     */
                    finish();
                    Process.killProcess(Process.myPid());
                    System.exit(0);
                    break;
            }
        }
    }


    private void restartApp() {
        try {
            // getLaunchIntentForPackage can return null when the package has no launcher entry;
            // the exception that follows is caught below and only logged, and the current process
            // keeps running.
            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(this.getPackageName());
            ComponentName componentName = intent.getComponent();
            // makeRestartActivityTask builds an intent that clears the task and relaunches the
            // launcher activity as its root; it is started before the process is killed so the
            // system already holds it.
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            startActivity(mainIntent);
            Process.killProcess(Process.myPid());
            System.exit(0);
        } catch (Exception e) {
            Log.e(TAG, "Was not able to restart application, " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        this.setIntent(intent);
        PritatixManager.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
        PritatixManager.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        PritatixManager.onPause();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        PritatixManager.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUnityPlayer.start();
        PritatixManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUnityPlayer.stop();
        PritatixManager.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the most severe foreground trim level is passed to Unity as low memory; all other
        // levels reach the superclass alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
        PritatixManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to Unity; all other key actions follow normal
        // dispatch, which reaches onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PritatixManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 若存在 TyrantdbGameTracker，则同样转发权限结果
        try {
            // The tracker is optional: any lookup or invocation failure is swallowed, so builds
            // without it behave the same. The method is static, hence the null receiver, and
            // Integer.TYPE matches a primitive int parameter.
            Class<?> trackerClass = Class.forName("com.xindong.tyrantdb.TyrantdbGameTracker");
            Method executeMethod = trackerClass.getMethod("onRequestPermissionsResult", Integer.TYPE, String[].class, int[].class);
            executeMethod.invoke(null, requestCode, permissions, grantResults);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ignore) {
        }
    }

    /**
     * DATA资源文件夹可操作路径
     */
    public String getDataPath() {
        // Returns the files directory plus a DataX child, for example .../files/DataX; it only
        // builds the path and does not create the folder.
        return getFilesDir().getAbsolutePath() + File.separator + "DataX";
    }

    public byte[] GetAssetsData(String fileName) {
        try {
            Log.e(TAG, "load assets ab !" + fileName);
            InputStream inputStream = getAssets().open(fileName);
            // The buffer is sized from available(); readFully then fills exactly that many bytes
            // and throws EOFException, an IOException, if the stream ends first, in which case the
            // catch makes the method return null.
            int size = inputStream.available();
            Log.e(TAG, "size " + size);
            byte[] buffer = new byte[size];
            new DataInputStream(inputStream).readFully(buffer);
            inputStream.close();
            return buffer;
        } catch (IOException e) {
            Log.e(TAG, "load assets ab error!" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
