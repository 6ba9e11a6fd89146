/*
 * Looks up installed apps by package name through the application's PackageManager. A missing
 * package gives a fallback instead of an exception: a default icon or null, the package name or
 * null, or false for the system check. getPackageBitmapIcon builds on getPackageIcon to give
 * callers a Bitmap whatever kind of drawable the icon is.
 */
package com.dalrotor.scannertool.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dalrotor.scannertool.app.ApplicationEx;

/**
 * Icons and names of installed apps.
 */
public class IconUtils {

    /**
     * The app's icon; the system's default app icon when the package is not installed.
     */
    public static Drawable getPackageIcon(String packageName) {
        return getPackageIcon(packageName, true);
    }

    /**
     * The app's icon; when the package is not installed, the default icon if useDefault is true,
     * else null.
     */
    public static Drawable getPackageIcon(String packageName, boolean useDefault) {
        PackageManager pm = ApplicationEx.getInstance().getPackageManager();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is the only failure handled here; it means no package of that
            // name is installed.
            return useDefault ? pm.getDefaultActivityIcon() : null;
        }
    }

    /**
     * The app's label; the package name when it has none.
     */
    public static String getNameByPackage(String packageName) {
        return getNameByPackage(packageName, true);
    }

    /**
     * The app's label; when it has none, the package name if usePackageName is true, else null.
     */
    public static String getNameByPackage(String packageName, boolean usePackageName) {
        PackageManager pm = ApplicationEx.getInstance().getPackageManager();
        try {
            // Flag 0 asks for no extra data, because only the label is needed.
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls through
        }
        // This line is reached when the package is missing or its label is null or empty.
        return usePackageName ? packageName : null;
    }

    /**
     * Whether the package is a system app; false when it is not installed.
     */
    public static boolean isSystemApp(String packageName) {
        try {
            ApplicationInfo info = ApplicationEx.getInstance().getPackageManager().getApplicationInfo(packageName, 0);
            // Tests the FLAG_SYSTEM bit, which is set for apps on the system image, including ones
            // that have been updated.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The app's icon (or the default icon) drawn into a bitmap.
     */
    public static Bitmap getPackageBitmapIcon(String packageName) {
        Drawable drawable = getPackageIcon(packageName);
        // Fast path: returns the bitmap the drawable already holds, without redrawing it.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1; the floor of 1 keeps createBitmap from
        // failing on a zero or negative size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, or the drawable paints into an empty area.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
