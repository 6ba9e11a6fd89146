/*
 * Thin wrapper over android.util.Log; each method writes only while the static enabled flag is
 * true, and it starts as true.
 */
package com.dalrotor.scannertool.log;

import android.util.Log;

public class Logger {
    private static boolean enabled = true;

    public static void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void e(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void error(Exception e) {
        if (enabled) {
            // Level 2 names the code that called error, not error itself. Only the exception
            // message is logged, at debug level under the tag "error".
            d("error", CallerInfo.getFileLineMethod(2) + e.getMessage());
        }
    }

    public static void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }
}
