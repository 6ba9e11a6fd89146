/*
 * Registers the app's broadcast receivers on the application context once, when the singleton is
 * first created, and unregisters them when the application reports it is closing.
 * registerReceivers sets up the screen on/off, package add/remove, battery, connectivity and
 * home-key receivers. The battery receiver is inline and turns each battery broadcast into a
 * sticky BatteryState event on the EventBus. The constructor adds the instance as an
 * AppCloseListener before registering, and onAppClose unregisters all five receivers.
 */
package com.dalrotor.scannertool.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.broadcast.HomeWatcherReceiver;
import com.dalrotor.scannertool.broadcast.NetworkReceiver;
import com.dalrotor.scannertool.broadcast.PackageReceiver;
import com.dalrotor.scannertool.broadcast.ScreenStatusReceiver;
import com.dalrotor.scannertool.model.event.BatteryState;

import de.greenrobot.event.EventBus;

public class ReceiverManager implements ApplicationEx.AppCloseListener {

	private static ReceiverManager instance = null;
	
	private ScreenStatusReceiver screenReceiver;
	private PackageReceiver packageReceiver;
	private BroadcastReceiver batteryReceiver;
	private com.dalrotor.scannertool.broadcast.NetworkReceiver connectivityReceiver;
	private HomeWatcherReceiver homeWatcherReceiver;
	
	/**
	 * The first call is what registers the receivers; later calls return the same object without
	 * registering again.
	 */
	public static ReceiverManager getInstance() {
		if (instance == null) {
			synchronized (ReceiverManager.class) {
				if (instance == null) {
					instance = new ReceiverManager();
				}
			}
		}
		return instance;
	}
	
	@Override
	public void onAppClose() {
		/*
		 * unregister all receivers registered in registerReceivers()
		 */
		ApplicationEx.getInstance().unregisterReceiver(screenReceiver);
		ApplicationEx.getInstance().unregisterReceiver(packageReceiver);
		ApplicationEx.getInstance().unregisterReceiver(batteryReceiver);
		ApplicationEx.getInstance().unregisterReceiver(connectivityReceiver);
		ApplicationEx.getInstance().unregisterReceiver(homeWatcherReceiver);
	}

	private ReceiverManager() {
		ApplicationEx.getInstance().addListener(this);
		registerReceivers();
	}
	
	private void registerReceivers() {
		screenReceiver = new ScreenStatusReceiver();
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.setPriority(90000);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		ApplicationEx.getInstance().registerReceiver(screenReceiver, screenFilter);
		
		packageReceiver = new PackageReceiver();
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		packageFilter.addDataScheme("package");
		ApplicationEx.getInstance().registerReceiver(packageReceiver, packageFilter);
		
		batteryReceiver = new BroadcastReceiver() {
		
					@Override
					public void onReceive(Context context, Intent intent) {
						// Missing extras fall back to 0 for voltage and level, and to -1 for
						// status, scale and plug type.
						int batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
						int batteryPercent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
						int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
								-1);// battery status: charging? full? discharging? normal?
						int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
								-1); // scale、max、percentage's relation: percentage = level %/ scale
						// Full counts as charging, so a plugged-in phone at 100% still reports
						// isCharing as true.
						boolean isCharing = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
								|| batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
						int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);// 充电方式
						// level: cannot get real battery percent, must divide scale then get percent
						// Sticky, so BatteryMonitor, created later, starts from the last state.
						EventBus.getDefault().postSticky(new BatteryState(batteryPercent,isCharing, chargePlug).setVoltage(batteryVoltage).setScale(scale));
					}
				};
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
		// the first BatteryState is posted without waiting for a change.
		ApplicationEx.getInstance().registerReceiver(batteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		
		connectivityReceiver = new NetworkReceiver();
		IntentFilter netFilter = new IntentFilter();
		netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		ApplicationEx.getInstance().registerReceiver(connectivityReceiver, netFilter);
		
		homeWatcherReceiver = new HomeWatcherReceiver();
		ApplicationEx.getInstance().registerReceiver(homeWatcherReceiver, HomeWatcherReceiver.getHomeWatcherFilter());
	}
}
