/*
 * Keeps two caches used by security checks: the BSSIDs of checked Wi-Fi networks loaded from
 * WifiInfoDao, and a list of installed packages valid for 30 minutes. The constructor registers
 * for EventBus events and the app-close callback, then loads the Wi-Fi set on a worker thread;
 * notifyWifiInfoChanged reloads it the same way. TitleHolder and LabelHolder events drop the
 * package cache, and a LabelHolder also removes the stored security problems for the package named
 * in its label.
 */
package com.dalrotor.scannertool.locker;

import android.content.pm.PackageInfo;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.model.dao.SecurityProblemDao;
import com.dalrotor.scannertool.model.dao.WifiInfoDao;
import com.dalrotor.scannertool.model.event.LabelHolder;
import com.dalrotor.scannertool.model.event.TitleHolder;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.model.pojo.WifiInfo;
import com.dalrotor.scannertool.util.AppInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class WifiCheckManager implements ApplicationEx.AppCloseListener {
   private static WifiCheckManager instance = null;
   private long packageCacheTime;
   private ArrayList<PackageInfo> installedPackages;
   private Map<String, WifiInfo> checkedWifiMap = new HashMap();

   public static WifiCheckManager getInstance() {
      if(instance == null) {
         synchronized(WifiCheckManager.class) {
            if(instance == null) {
               instance = new WifiCheckManager();
            }
         }
      }

      return instance;
   }

   private WifiCheckManager() {
      EventBus.getDefault().register(this);
      ApplicationEx.getInstance().addListener(this);
      TaskScheduler.run(new Runnable() {
         public void run() {
            WifiCheckManager.this.loadCheckedWifi();
         }
      });
   }

   public void notifyWifiInfoChanged() {
      TaskScheduler.run(new Runnable() {
         public void run() {
            WifiCheckManager.this.loadCheckedWifi();
         }
      });
   }

   public boolean isCheckedWifi(String bssid) {
      // Until the first background load finishes, every BSSID reads as unchecked.
      synchronized(this.checkedWifiMap) {
         return this.checkedWifiMap.containsKey(bssid);
      }
   }

   public ArrayList<PackageInfo> getPackageListToScan(boolean cache) {
      // Locks on the class object rather than the map, so the package cache and the checked Wi-Fi
      // map are guarded by separate locks.
      synchronized(WifiCheckManager.class) {
         // 1800000 ms is 30 minutes; passing cache as false always reloads.
         if(this.installedPackages == null || !cache || System.currentTimeMillis() - this.packageCacheTime >= 1800000L) {
            this.installedPackages = (ArrayList)AppInfoUtils.getLocalAppsPkgInfo(ApplicationEx.getInstance());
            this.packageCacheTime = System.currentTimeMillis();
         }

         // Returns a shallow copy, so callers can add or remove entries without changing the
         // cache.
         return (ArrayList)this.installedPackages.clone();
      }
   }

   private void clearPackageCache() {
      synchronized(WifiCheckManager.class) {
         this.installedPackages = null;
         this.packageCacheTime = 0L;
      }
   }

   private void removeProblemByPackage(String pkgName) {
      SecurityProblemInfo problemInfo = new SecurityProblemInfo();
      problemInfo.packageName = pkgName;
      SecurityProblemDao.removeProblemInfo(problemInfo, false);
   }

   private void loadCheckedWifi() {
      List wifiInfoList = WifiInfoDao.getCheckedWifiList();
      // The DAO read happens outside the lock; only the clear and refill are locked, so
      // isCheckedWifi waits at most for the copy.
      synchronized(this.checkedWifiMap) {
         this.checkedWifiMap.clear();
         Iterator iterator = wifiInfoList.iterator();

         while(iterator.hasNext()) {
            WifiInfo wifiInfo = (WifiInfo)iterator.next();
            this.checkedWifiMap.put(wifiInfo.bssid, wifiInfo);
         }

      }
   }

   public void onEventAsync(TitleHolder holder) {
      this.clearPackageCache();
   }

   public void onEventAsync(LabelHolder holder) {
      this.clearPackageCache();
      this.removeProblemByPackage(holder.label);
   }

   @Override
   public void onAppClose() {
      EventBus.getDefault().unregister(this);
   }
}
