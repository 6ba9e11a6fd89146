/*
 * Returns the installed packages that are not plain system apps, by reading every package from the
 * PackageManager and filtering on the system flags.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class AppInfoUtils {

    /**
     * The apps the user installed (including updated system apps), as a new ArrayList.
     */
    public static List<PackageInfo> getLocalAppsPkgInfo(Context context) {
        ArrayList<PackageInfo> result = new ArrayList<PackageInfo>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            // A package is kept when it has no ApplicationInfo, is not flagged as a system app, or
            // is a system app that was updated; only untouched system apps are dropped.
            if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                result.add(info);
            }
        }
        return result;
    }
}
