// Stand-in for the cloud scan SDK's com.scan.engine.core.PkgInfoPopulator (not available): builds the
// package info of an app by hashing its APK file (MD5, lower-case hex).
package com.scan.engine.core;

import com.scan.engine.model.ScanPkgInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PkgInfoPopulator {

    /**
     * Throws IOException when the APK can't be read; callers skip that app.
     */
    public ScanPkgInfo populatePkgInfo(String packageName, String apkPath) throws IOException {
        return new ScanPkgInfo(packageName, apkPath, md5Hex(apkPath));
    }

    protected static String md5Hex(String path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
