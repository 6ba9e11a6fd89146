/*
 * Keeps the latest battery percentage in a lazily created singleton. Construction reads the
 * device's total capacity once and registers as a sticky EventBus subscriber. The most recently
 * posted BatteryState is therefore delivered right after registration, and each later event
 * updates the stored percent and derived capacity on a background thread.
 */
package com.dalrotor.scannertool.locker;

import com.common.lock.InstanceLock;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.event.BatteryState;
import com.dalrotor.scannertool.util.BatteryUtil;

import de.greenrobot.event.EventBus;

/**
 * 后台监控电量变化
 *
 */
public class BatteryMonitor {
	private static BatteryMonitor instance = null;
	/* 总电量 */
	private static double batteryCapacity;
	/* 目前可用电量 */
	private double availableCapacity;

	/* 电量百分比 */
	private int batteryPercent;

	private BatteryMonitor() {
		Logger.d("battery", "before init -----");
		batteryCapacity = BatteryUtil.getBatteryCapacity(ApplicationEx
				.getInstance().getApplicationContext());
		
		EventBus.getDefault().registerSticky(this);
		
		Logger.d("battery", "init -----");
		
	}
	
	public static BatteryMonitor getInstance() {
		synchronized (InstanceLock.class) {
			if( instance == null ) {
				instance = new BatteryMonitor();
			}			
		}

		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public void onEventBackgroundThread(BatteryState event) {
		batteryPercent = event.batteryPercent();
		// Scales total capacity by the percent: a capacity of 3000 at 40 percent gives 1200. The
		// cast keeps the division in floating point so fractions survive.
		availableCapacity = batteryCapacity * batteryPercent / (double) 100;

		Logger.d("battery", "avail: " + batteryPercent);
	}
	
	/**
	 * Creates the monitor on first call, so this may return 0 until a BatteryState has been
	 * handled.
	 */
	public static int availBatteryPercent(){
		return getInstance().batteryPercent;
	}
}
