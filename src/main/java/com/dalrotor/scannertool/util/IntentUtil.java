/*
 * Builds and fires activity intents. It adds FLAG_ACTIVITY_NEW_TASK whenever the context is not an
 * Activity, because Android refuses to start an activity from such a context without that flag.
 */
package com.dalrotor.scannertool.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class IntentUtil {

    /**
     * An intent for the activity; from a context that is not an Activity it starts a new task.
     */
    public static Intent createActivityStartIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * As createActivityStartIntent, with where the user came from as the "parent_type" extra.
     */
    public static Intent createActivityStartIntentWithFrom(Context context, Class<?> activityClass, String from) {
        Intent intent = createActivityStartIntent(context, activityClass);
        // For example, from "notification" puts parent_type=notification in the extras for the
        // started activity to read.
        intent.putExtra("parent_type", from);
        return intent;
    }

    /**
     * Opens the system's details page of the app, where it can be stopped or uninstalled. source
     * and from say where the user came from (logged); newTask starts it in a new task.
     */
    public static void showAppDetailPage(Context context, int source, String packageName, boolean newTask, String from) {
        // The data URI has the form package:<packageName>, which the settings details screen needs
        // in order to pick the app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The event is logged before starting the activity, so a failing startActivity still
        // leaves a record. For example, from "home" with source 3 logs "home (3)".
        Analytics.logEvent(from + " (" + source + ")");
        context.startActivity(intent);
    }
}
