/*
 * Finds a process's name from its pid. getProcessName tries three sources in order: the platform's
 * name for the calling process, the ActivityManager's list of running processes, and
 * /proc/<pid>/cmdline. isRunningOnVm uses only the calling process's name.
 */
package com.galtenor.assetsonly.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.FileInputStream;

public class ProcessUtil {

    public static String getProcessName(Context context, int pid) {
        // Only the calling process has this shortcut; a null or empty name falls through to the
        // other sources.
        if (pid == Process.myPid()) {
            String name = myProcessName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return readCmdline(pid);
    }

    /**
     * True in the SDK's own game process (":lbmain"), where the game runs after an update.
     */
    public static boolean isRunningOnVm() {
        String name = myProcessName();
        return name != null && name.endsWith(":lbmain");
    }

    private static String myProcessName() {
        // Process.myProcessName is available from API 33 and Application.getProcessName from API
        // 28; older versions read /proc.
        if (Build.VERSION.SDK_INT >= 33) {
            return Process.myProcessName();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        return readCmdline(Process.myPid());
    }

    private static String readCmdline(int pid) {
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buf = new byte[256];
            int n = in.read(buf);
            // cmdline holds NUL-separated arguments, so the name is the bytes before the first
            // NUL, taken from at most the first 256 bytes.
            int end = 0;
            while (end < n && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end);
        } catch (Exception e) {
            return null;
        }
    }
}
