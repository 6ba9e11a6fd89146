/*
 * Builds a list of running apps that may be cleaned, then asks the system to restart each one and
 * reports progress through MemoryCleanCallback. getCanCleanList takes the running list from
 * ProcessUtil, folds process names to their package, and drops protected and duplicate packages,
 * and optionally those without a name or icon. doMemoryClean does the restarts on a worker thread
 * and schedules onCleanStart, one onClean per app and onCleanFinish on the UI thread.
 */
package com.dalrotor.scannertool.locker;

import android.app.ActivityManager;
import android.content.Context;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.data.apps.ProtectedAppList;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.ProcessUtil;
import com.dalrotor.scannertool.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoryCleaner implements ApplicationEx.AppCloseListener {
	public interface MemoryCleanCallback {
		public void onCleanStart();
		
		public void onClean(String pkg, long size);
		
		public void onCleanFinish();
	}
	private static MemoryCleaner instance = null;
	
	private ApplicationEx appContext;
	
	private MemoryCleaner() {
		appContext = ApplicationEx.getInstance();
	}
	
	public static MemoryCleaner getInstance() {
		if (instance == null) {
			synchronized (MemoryCleaner.class) {
				if (instance == null) {
					instance = new MemoryCleaner();
				}
			}
		}
		return instance;
	}
	
	@Override
	public void onAppClose() {
		
	}
	
	/**
	 * A package counts as cleanable only when IconUtils returns both an icon and a non-empty name
	 * for it.
	 */
	private boolean isCleanablePackage(String pkg) {
		if (IconUtils.getPackageIcon(pkg, false) == null ||
				StringUtils.isEmpty(IconUtils.getNameByPackage(pkg, false))) {
			return false;
		}
		return true;
	}
	
	public ArrayList<ItemInfo> getCanCleanList(boolean excludeList, boolean checkIcon) {
		/*
		 * when 'excludeList' is true, packages in the protected app list are filtered out
		 */
		ArrayList<ItemInfo> canCleanList = ProcessUtil.getRunningAppList(true);
		final List<String> excludePkgs;
		if (excludeList) {
			excludePkgs = ProtectedAppList.packages;
		} else {
			excludePkgs = new ArrayList<String>();
		}
		
		Set<String> pkgs = new HashSet<String>();
		// Walks backwards so that remove(i) does not shift the items not yet visited.
		for (int i = canCleanList.size() - 1; i >= 0; i--) {
			ItemInfo item = canCleanList.get(i);
			String pkg = item.name;
			// A process name such as com.example.app:remote is cut at the first colon and written
			// back into the item, so the caller sees the bare package name.
			if (pkg.contains(":")) {
				pkg = item.name.split(":")[0];
				item.name = pkg;
			}
			// pkgs holds the packages already kept; because the walk starts at the end, the last
			// entry of each package is kept and earlier entries are removed.
			if (excludePkgs.contains(pkg) || pkgs.contains(pkg)
					|| (checkIcon && !isCleanablePackage(pkg))) {
				canCleanList.remove(i);
			} else {
				pkgs.add(pkg);
			}
		}
		return canCleanList;
	}
	
	/**
	 * Packages are killed back to back on a worker thread; only the callbacks are spread out. With
	 * callbackInterval 200 ms and three apps, onClean fires at 0, 200 and 400 ms and onCleanFinish
	 * at 600 ms.
	 */
	public void doMemoryClean(final MemoryCleanCallback callback, final ArrayList<ItemInfo> appsToClean,
			final long callbackInterval) {
		
		TaskScheduler.run(new Runnable() {
			
			@Override
			public void run() {
				if (callback != null) {
					TaskScheduler.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							callback.onCleanStart();
						}
					});
				}
				final AtomicInteger count = new AtomicInteger(0);
				ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
				for (final ItemInfo app : appsToClean) {
					am.restartPackage(app.name);
					// With a null callback nothing is scheduled, but every package in the list is
					// still restarted.
					if (callback != null) {
						TaskScheduler.scheduleTaskOnUiThread(callbackInterval * count.getAndIncrement(), new Runnable() {
							
							@Override
							public void run() {
								callback.onClean(app.name, app.size);
							}
						});
					}
				}
				if (callback != null) {
					TaskScheduler.scheduleTaskOnUiThread(callbackInterval * count.getAndIncrement(),
							new Runnable() {
								
								@Override
								public void run() {
									callback.onCleanFinish();
								}
							});
				}
			}
		});
	}
}
