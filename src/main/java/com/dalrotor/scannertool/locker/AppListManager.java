/*
 * Keeps two cached app lists for the locker screens: cleanable items for boosting, and package
 * names to suggest for locking. Both lists are rebuilt on a TaskScheduler background task and
 * handed to the ResultListener on the UI thread as a shallow clone. A call that needs no rebuild
 * answers at once, on the caller's thread. The boost list is reused for up to 30 minutes unless
 * isRefresh is set. The locker list is rebuilt only when isRefresh is true.
 */
package com.dalrotor.scannertool.locker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.model.dao.LockerAppDao;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.AppWhitelist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * get app list: boost app list and locker app list
 */
public class AppListManager {
    private static AppListManager instance = null;
    private Context appContext = ApplicationEx.getInstance();
    /**
     * Stays null until the first refresh task has finished. A non-refresh call to
     * getShouldAppLockerList therefore needs an earlier refresh to have completed first.
     */
    private volatile ArrayList<String> lockerAppList = null;
    /**
     * Also serves as the lock for every read and write of the boost cache, so this list object is
     * never replaced, only cleared and refilled.
     */
    private ArrayList<ItemInfo> cleanableApps = new ArrayList<ItemInfo>();
    /**
     * Wall-clock milliseconds of the last boost rebuild, written under the cleanableApps lock.
     */
    private long lastRefreshTime;
    private int scanCount = 0;

    public static AppListManager getInstance() {
        if (instance == null) {
            synchronized (AppListManager.class) {
                if (instance == null)
                    instance = new AppListManager();
            }
        }
        return instance;
    }

    public void getShouldBoostAppList(boolean isRefresh, final ResultListener listener) {
        // 30 * 60 * 1000 = 1,800,000 ms. For example, a call 20 minutes after a rebuild with
        // isRefresh false gets the cached copy. An empty cache always forces a rescan, even if the
        // rebuild was recent.
        if (!isRefresh && cleanableApps.size() != 0 && (System.currentTimeMillis() - lastRefreshTime) <= 30 * 60 * 1000) {
            if (listener != null) {
                synchronized (cleanableApps) {
                    listener.OnResultListener(cleanableApps.clone());
                }
            }
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // The scan runs outside the lock, so cached reads are not blocked while
                    // MemoryCleaner works.
                    ArrayList<ItemInfo> freshList = MemoryCleaner.getInstance().getCanCleanList(true, true);

                    synchronized (cleanableApps) {
                        // Clearing and refilling in place keeps the same object, which the
                        // synchronized blocks rely on as their monitor.
                        cleanableApps.clear();
                        cleanableApps.addAll(freshList);
                        lastRefreshTime = System.currentTimeMillis();
                        if (listener != null) {
                            // The callback runs on the UI thread, and the clone is taken there,
                            // under the lock, when that runnable executes.
                            TaskScheduler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (cleanableApps) {
                                        listener.OnResultListener(cleanableApps.clone());
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    public void getShouldAppLockerList(boolean isRefresh, final ResultListener listener) {
        if (isRefresh) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<String> apps = new ArrayList<String>();
                    List<String> recommendedList = new ArrayList<String>();
                    Set<String> hasAdd = new HashSet<String>();
                    // Holds the installed packages and the packages already locked in the DAO.
                    List<PackageInfo> packages = AppInfoManager.getInstance().getPackageInfoList(false);
                    List<String> locks = LockerAppDao.getLockerAppList();

                    for (int i = 0; i < packages.size(); i++) {
                        PackageInfo p = packages.get(i);
                        String packageName = p.packageName;
                        // Packages with no launcher intent cannot be opened by the user, so they
                        // are skipped.
                        Intent intentForPackage = appContext.getPackageManager().getLaunchIntentForPackage(p.packageName);
                        if (intentForPackage == null) continue;
                        if (p.packageName.equals(appContext.getPackageName()))
                            continue;
                        // Apps that are already locked are not offered again.
                        if (locks.contains(packageName))
                            continue;
                        // These four system packages are never suggested for locking.
                        if ((packageName.equals("com.android.systemui")) || packageName.equals("com.android.dialer")
                                || packageName.equals("com.android.settings") || packageName.equals("com.android.packageinstaller"))
                            continue;
                        if (hasAdd.contains(packageName)) continue;

                        if (AppWhitelist.recommendedApps.contains(packageName))
                            recommendedList.add(packageName);

                        hasAdd.add(packageName);
                    }
                    // Only packages in AppWhitelist.recommendedApps reach the result. hasAdd only
                    // removes duplicates.
                    // The finished list replaces the shared one at once, so no reader sees it half
                    // built.
                    apps.addAll(recommendedList);
                    lockerAppList = apps;

                    if (listener != null) {
                        TaskScheduler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each listener gets its own copy, so changes it makes do not
                                // reach lockerAppList.
                                listener.OnResultListener(apps.clone());
                            }
                        });
                    }
                }
            });
        } else {
            if (listener != null) {
                // Answers synchronously on the caller's thread, with no background work.
                listener.OnResultListener(lockerAppList.clone());
            }
        }
    }

    public List<String> getLockerApps() {
        // Returns the shared list itself, not a copy. It is null before the first refresh
        // finishes.
        return lockerAppList;
    }

    /**
     * The result is an ArrayList<ItemInfo> from the boost call and an ArrayList<String> from the
     * locker call, and the caller has to cast it.
     */
    public interface ResultListener {
        public void OnResultListener(Object result);
    }
}
