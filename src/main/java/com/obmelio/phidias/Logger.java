/*
 * Static logging front end that writes to Android's Log at debug, error or info level, or to
 * standard output when logToStdout is set. setEnabled affects only the Log path.
 */
package com.obmelio.phidias;

import android.util.Log;

class Logger {
    private static boolean logEnabled = true;
	/**
	 * Checked before logEnabled, so printing to stdout ignores the enabled switch.
	 */
	private static boolean logToStdout = false;

    /**
     * Returns Log's result, or 0 when printing to stdout or when logging is disabled.
     */
    public static int debug(String tag, String msg) {
		if (logToStdout) {
			System.out.println(tag + ": " + msg);
			return 0;
		} else {
			return logEnabled ? Log.d(tag, msg) : 0;
		}
    }

    public static int error(String tag, String msg) {
		if (logToStdout) {
			System.out.println(tag + ": " + msg);
			return 0;
		} else {
			return logEnabled ? Log.e(tag, msg) : 0;
		}
    }

    public static int info(String tag, String msg) {
		if (logToStdout) {
			System.out.println(tag + ": " + msg);
			return 0;
		} else {
			return logEnabled ? Log.i(tag, msg) : 0;
		}
    }

    static void setEnabled(boolean enable) {
        Logger.logEnabled = enable;
    }
}
