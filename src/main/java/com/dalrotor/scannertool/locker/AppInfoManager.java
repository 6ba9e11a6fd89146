/*
 * Keeps two app-wide caches. The installed package list is guarded by the object's lock and
 * reloaded only on request. A concurrent map of package name to label is filled lazily through
 * IconUtils. The singleton itself is made lazily with double-checked locking.
 */
package com.dalrotor.scannertool.locker;

import android.content.pm.PackageInfo;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.util.IconUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the installed package list and app names, so screens need not ask the PackageManager
 * again on every use.
 */
public class AppInfoManager {
    private static AppInfoManager instance;

    private List<PackageInfo> packageInfoList;
    /**
     * Concurrent so labels can be read and filled from several threads without locking; entries
     * are never removed, so a renamed app keeps its first label until the process restarts.
     */
    private final Map<String, String> appNames = new ConcurrentHashMap<String, String>();

    public static AppInfoManager getInstance() {
        if (instance == null) {
            synchronized (AppInfoManager.class) {
                if (instance == null) {
                    instance = new AppInfoManager();
                }
            }
        }
        return instance;
    }

    private AppInfoManager() {
    }

    /**
     * Every installed package. The list is read once and kept; refresh reads it again. Callers get
     * their own copy of the list.
     */
    public synchronized List<PackageInfo> getPackageInfoList(boolean refresh) {
        if (packageInfoList == null || refresh) {
            // Flag 0 asks for no extra package details.
            packageInfoList = ApplicationEx.getInstance().getPackageManager().getInstalledPackages(0);
        }
        // Copied so callers can sort or trim their list without touching the cache.
        return new ArrayList<PackageInfo>(packageInfoList);
    }

    /**
     * The app's label, read once and then kept; the package name when it has no label. Never null.
     */
    public String getAppNameFromCache(String packageName) {
        String name = appNames.get(packageName);
        if (name == null) {
            // Two threads may both miss and look the name up; the later put overwrites with the
            // same kind of value.
            name = IconUtils.getNameByPackage(packageName);
            appNames.put(packageName, name);
        }
        return name;
    }
}
