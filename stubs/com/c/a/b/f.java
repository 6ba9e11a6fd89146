// Stand-in for the cloud scan SDK's obfuscated package info com.c.a.b.f (not available); the same thing
// as com.scan.engine.model.ScanPkgInfo, so it only extends it.
package com.c.a.b;

import com.scan.engine.model.ScanPkgInfo;

public class f extends ScanPkgInfo {

    public f(String packageName, String apkPath, String md5) {
        super(packageName, apkPath, md5);
    }
}
