/*
 * Runs a background junk pre-scan and keeps the size it found, so other screens can show it before
 * a full clean. tryPreScanJunk checks the clean timestamps stored in PreferenceManager and the
 * cached size. startPreScan guards with the scanning flag and asks JunkScanManager, on the UI
 * thread, to preload with this object as listener. The listener callbacks clear the flag. When a
 * scan ends while JunkCleanActivity is not running and no clean happened today, the total is saved
 * and posted on the EventBus as a TimestampHolder.
 */
package com.dalrotor.scannertool.locker;

import android.content.Context;

import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.dalrotor.scannertool.activity.JunkCleanActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.event.TimestampHolder;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.FileSizeUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

public class JunkPreScanManager implements JunkScanManagerListener {

	private static JunkPreScanManager instance;
	
	private Context context;
	/**
	 * True from startPreScan until onScanEnd, onScanInterrupted or a refused start, so a second
	 * scan is not requested while one runs.
	 */
	private AtomicBoolean scanning = new AtomicBoolean(false);
	private long preScanStartTime;
	private long preScanJunkSize;
	
	private JunkPreScanManager(){
		context = ApplicationEx.getInstance();
	}
	
	
	public static JunkPreScanManager getInstance(){
		if (instance == null) {
			synchronized(JunkPreScanManager.class) {
				if (instance == null) {
					instance = new JunkPreScanManager();
				}
			}
		}
		return instance;
	}
	
	@Override
	public void onScanStart(int flag) {
		// Zeroed at each scan start, so getLastPreScanJunkSize reads 0 until a scan ends with a
		// result.
		preScanJunkSize = 0;
	}

	@Override
	public void onSucScanOnePath(int flag, String path) {
	}

	@Override
	public void onJunkDataUpdate(int flag, int groupSize) {
	}

	@Override
	public void onScanSectionEnd(int flag, int groupSize) {
	}

	@Override
	public void onScanEnd(int flag) {
		scanning.set(false);
		if (!JunkCleanActivity.isRunning && !DateUtils.isToday(PreferenceManager.getLong("last_junk_clean", 0))) {
			preScanJunkSize = JunkScanManager.getInstance(context).getTotalJunkSize();
			EventBus.getDefault().post(new TimestampHolder(JunkScanManager.getInstance(context).getTotalJunkSize()));
			Logger.debug("JunkPreScanManager", "pre scan finish: " + 
					FileSizeUtil.formatFileSize(context, JunkScanManager.getInstance(context).getTotalJunkSize(), true));;
		}
	}

	@Override
	public void onScanInterrupted(int flag) {
		scanning.set(false);
		Logger.debug("JunkPreScanManager", "pre scan interrupted");
	}

	public long getLastPreScanJunkSize() {
		return preScanJunkSize;
	}

	public void setPreScanDataSize(long preScanJunkSize) {
		this.preScanJunkSize = preScanJunkSize;
	}
	
	public void tryPreScanJunk(){
		if (DateUtils.isToday(PreferenceManager.getLong("last_half_junk_clean", 0))) {
			return;
		}
		if (DateUtils.isToday(PreferenceManager.getLong("last_junk_clean", 0))) {
			return;
		}
		// 5 * 3600 * 1000 is 5 hours in ms: a clean 3 hours ago stops the pre-scan here, while one
		// 6 hours ago passes this check.
		if (System.currentTimeMillis() - PreferenceManager.getLong("last_junk_clean", 0) < 5 * 3600 * 1000) {
			return;
		}
		// A size kept from an earlier scan is reused instead of scanning again;
		// setPreScanDataSize(0) allows a new scan.
		if (preScanJunkSize > 0) {
			return;
		}
		startPreScan();
	}
	
	private void startPreScan(){
		if (scanning.get()) {
			return;
		}
		// Junk already counted by another scan in JunkScanManager makes a pre-scan unnecessary.
		if (JunkScanManager.getInstance(context).getTotalJunkSize() > 0) {
			return;
		}
		
		scanning.set(true);
		preScanStartTime = System.currentTimeMillis();
		TaskScheduler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A refused start clears the flag (setting it from the result could undo onScanEnd's
				// clear when the scan ends first).
				if (!JunkScanManager.getInstance(context).startPreload(29, JunkPreScanManager.this)) {
					scanning.set(false);
				}
			}
		});
		// Logs the flag as set above; the start request itself runs later on the UI thread.
		Logger.debug("JunkPreScanManager", "start pre scan: " + scanning.get());
	}
}
