/*
 * Static methods that each write one debug line under the tag Analytics and do nothing else; the
 * context arguments are not used.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;

import com.dalrotor.scannertool.log.Logger;

import java.util.Map;

/**
 * Stand-in for the analytics service, which is not rebuilt: each call is only written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void onStartSession(Context context) {
        Logger.d(TAG, "start session");
    }

    public static void onEndSession(Context context) {
        Logger.d(TAG, "end session");
    }

    public static void logEvent(String event) {
        Logger.d(TAG, "event: " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        // The map is written through its toString, so a null map appears as the text null.
        Logger.d(TAG, "event: " + event + " " + params);
    }

    public static void endTimedEvent(String event) {
        Logger.d(TAG, "end timed event: " + event);
    }
}
