/*
 * Asks the launcher to add a home-screen shortcut by broadcasting the INSTALL_SHORTCUT action with
 * a label, an icon bitmap and a MAIN intent aimed at one of this app's activities.
 */
package com.dalrotor.scannertool.util;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.PreferenceManager;

public class ShortcutUtil {

    public static void createShortcut(String appName, String activityName, int resourceId, String parentType) {
        // The flag is stored before the broadcast is sent, whatever the launcher then does with
        // it.
        PreferenceManager.setBoolean("shortcut_create", true);
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        // false asks the launcher not to add a second shortcut with the same name.
        shortcutIntent.putExtra("duplicate", false);
        ComponentName comp = new ComponentName(ApplicationEx.getInstance().getPackageName(), activityName);
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        if (!StringUtils.isEmpty(parentType)) {
            intent.putExtra("parent_type", parentType);
        }
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // The cast requires resourceId to resolve to a BitmapDrawable.
        Bitmap bmp = ((BitmapDrawable) ResourceUtil.getDrawable(resourceId)).getBitmap();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
        ApplicationEx.getInstance().sendBroadcast(shortcutIntent);
    }
}
