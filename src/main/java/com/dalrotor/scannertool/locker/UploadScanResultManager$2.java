package com.dalrotor.scannertool.locker;

import android.content.pm.PackageInfo;

import com.scan.engine.model.ScanPkgInfo;
import com.dalrotor.scannertool.log.Logger;

/**
 * Loads scan info for the packages to upload, then calls onAppInfoLoaded after releasing the lock.
 */
final class UploadScanResultManager$2 implements Runnable {

  @Override
  public void run() {
    // Locking packageInfos keeps concurrent runs from interleaving their additions.
    synchronized (UploadScanResultManager.packageInfos) {
      Logger.d("UploadScanResultManager", "start load app info");
      // Both lists are refilled from scratch, so a later run holds each package once.
      UploadScanResultManager.packageInfos.clear();
      UploadScanResultManager.packageInfos.addAll(WifiCheckManager.getInstance().getPackageListToScan(true));
      UploadScanResultManager.scanResults.clear();
      for (PackageInfo info : UploadScanResultManager.packageInfos) {
        // Entries without applicationInfo are skipped, since publicSourceDir is needed.
        if (info != null && info.applicationInfo != null) {
          try {
            ScanPkgInfo pkgInfo = UploadScanResultManager.pkgInfoPopulator.populatePkgInfo(info.packageName, info.applicationInfo.publicSourceDir);
            UploadScanResultManager.scanResults.add(pkgInfo);
          } catch (Exception e) {
            // packages that cannot be read are skipped
          }
        }
      }
      Logger.d("UploadScanResultManager", "end load app info");
    }
    UploadScanResultManager.onAppInfoLoaded();
  }
}
