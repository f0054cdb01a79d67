package com.galtenor.assetsonly.util;

import android.util.Log;

public class LogUtil {

    /**
     * Logs at debug level; the message is formatted only when arguments are given.
     */
    public static void log(String tag, String format, Object... args) {
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }
}
