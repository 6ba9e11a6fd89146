/*
 * Installs fake apps in Robolectric's shadow package manager for the test classes. install sets a
 * label, uid and flags. installApk also writes a small file as the APK and returns the MD5 of its
 * bytes, which the upload tests match against the md5 values sent. Both go through the private
 * install, which sets the package name on both info objects and gives every app the same icon.
 */
package com.dalrotor.scannertool;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/** Installs apps in the test's package manager, each with an icon; shared by the test classes. */
final class TestApps {
    private TestApps() {
    }

    static void install(String pkg, String label, int uid, int flags) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.nonLocalizedLabel = label;
        appInfo.uid = uid;
        appInfo.flags = flags;
        install(pkg, appInfo);
    }

    /** Installs an app with a real APK file; returns the file's MD5. */
    static String installApk(String pkg) throws Exception {
        // The content includes the package name, so each APK gets a different MD5.
        byte[] content = ("apk of " + pkg).getBytes("UTF-8");
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content);
        }
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.sourceDir = appInfo.publicSourceDir = apk.getPath();
        install(pkg, appInfo);
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads the value to 32
        // lowercase hex digits, keeping leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    private static void install(String pkg, ApplicationInfo appInfo) {
        PackageInfo info = new PackageInfo();
        info.packageName = appInfo.packageName = pkg;
        info.applicationInfo = appInfo;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        // Every installed app gets an icon, so code that loads app icons finds one.
        packageManager.setApplicationIcon(pkg, new ColorDrawable(0xFF00C858));
    }
}
