/*
 * Starts the app's own services when they are not already running, looking each one up by an int
 * type. The table maps types 1 to 3 to service class names, which are matched against the running
 * services of the app's process. When no match is found and start is true, an Intent for that type
 * is built, given the map entries as string extras and sent with startService.
 */
package com.dalrotor.scannertool.locker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.dalrotor.scannertool.service.ForegroundToolBarService;
import com.dalrotor.scannertool.service.LionWorkService;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import thirdparty.daemon.RemoteService;

public class ServiceStarter {
	private static SparseArray<String> serviceNames = new SparseArray<String>() {
		{
			put(1, LionWorkService.class.getName());
			put(2, ForegroundToolBarService.class.getName());
			put(3, RemoteService.class.getName());
			
		}
	};
	
	public static void startAllServiceIfNeed(Context context) {
		for (int i = 0; i < serviceNames.size(); i++) {
			startServiceIfNeed(context, serviceNames.keyAt(i), null);
		}
	}
	
	public static boolean startServiceIfNeed(Context context, int serviceType, Map<String, String> datas) {
		return startServiceIfNeed(context, serviceType, datas, true);
	}
	
	public static boolean startServiceIfNeed(Context context, int serviceType, Map<String, String> datas,
			boolean start) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
		boolean isRun = false;
		
		// An unknown type gives an empty class name that matches nothing, and the switch below
		// builds no intent for it, so nothing starts and false is returned.
		String className = serviceNames.get(serviceType, "");
		for (RunningServiceInfo si : runningServices) {
			if (si.process.equals(context.getPackageName())
					&& si.service.getClassName().equals(className)) {
				isRun = true;
				break;
			}
		}
		
		if (!isRun && start) {
			Intent intent = null;
			switch(serviceType) {
			case 1:
				intent = new Intent(context, LionWorkService.class);
				break;
				
			case 2:
				intent = new Intent(context, ForegroundToolBarService.class);
				break;
				
			case 3:
				intent = new Intent(context, RemoteService.class);
				break;
			}
			
			if (intent != null) {
				if (datas != null) {
					for (Entry<String, String> en : datas.entrySet()) {
						intent.putExtra(en.getKey(), en.getValue());
					}
				}
				context.startService(intent);
			}
		}
		// The result tells whether the service was already running, not whether it was started by
		// this call.
		return isRun;
	}
}
