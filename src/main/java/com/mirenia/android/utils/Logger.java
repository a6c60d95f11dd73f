package com.mirenia.android.utils;

import android.util.Log;

/**
 * The app's log; each call goes to android.util.Log and returns its result.
 */
public class Logger {

    public static int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int warn(String tag, String msg) {
        return Log.w(tag, msg);
    }
}
