/*
 * Launches the game under Robolectric against a StandInServer serving stubs/www, treating each
 * System.exit the app requests as a restart. start installs a SecurityManager that records the
 * exit and throws, then launches again while the last launch recorded one. launch starts
 * UnityPlayerActivity, runs any activity it started for result until that child finishes, and
 * hands the child's result back to the game.
 */
package com.rensavo.fmz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.rensavo.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.security.Permission;

/**
 * The README's start: the app as Android starts it, under Robolectric, against the stand-in
 * server on the port that the settings in src/main/assets name. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final int PORT = 18080;

    /** What System.exit was asked for during a run; the start's SecurityManager stops the exit itself. */
    static String exit;

    @Test
    @SuppressWarnings("removal")
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer server = new StandInServer(PORT, new File("stubs/www"));
        System.setSecurityManager(new SecurityManager() {
            // An empty body lets every other permission check pass, so only exits are intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Recorded before throwing so the loop in start can see that this launch asked to
                // exit.
                exit = "System.exit(" + status + ") stopped by AppStart";
                throw new SecurityException(exit);
            }
        });
        // Run 0 always launches; each later run happens only if the previous one recorded an exit,
        // so with repeated exits the app is launched at most three times.
        try {
            // Result 100 restarts the app through System.exit: the start then launches it again.
            for (int run = 0; run < 3 && (run == 0 || exit != null); run++) {
                if (exit != null) Log.i("AppStart", "restart: " + exit);
                // Cleared before each launch so an exit from an earlier run cannot cause another
                // run.
                exit = null;
                launch();
            }
        } finally {
            System.setSecurityManager(null);
            server.stop();
        }
    }

    private void launch() throws Exception {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Log.i("AppStart", "started " + game.get().getLocalClassName());
        // Null when the game started nothing for result; then only the main looper is drained.
        ShadowActivity.IntentForResult next = shadowOf(game.get()).getNextStartedActivityForResult();
        if (next != null) {
            Log.i("AppStart", "started for result: " + next.intent.getComponent());
            Class<?> cls = Class.forName(next.intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            ActivityController<? extends android.app.Activity> child =
                    Robolectric.buildActivity((Class<android.app.Activity>) cls, next.intent).setup();
            // At most 600 steps of 100 ms of looper time, 60 s in all; the real sleep gives the
            // child's background threads time to progress.
            for (int i = 0; i < 600 && !child.get().isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
            }
            ShadowActivity shadowChild = shadowOf(child.get());
            Intent data = shadowChild.getResultIntent();
            Log.i("AppStart", "result " + shadowChild.getResultCode() + " " + (data == null ? "" : data.getStringExtra("msg")));
            // Delivers the child's result code and intent to the game as if the child had returned
            // normally.
            shadowOf(game.get()).receiveResult(next.intent, shadowChild.getResultCode(), data);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
