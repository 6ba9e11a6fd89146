/*
 * Scans installed packages for threats in two passes: a local cache check first, then a cloud
 * lookup for packages the cache scored -1. Progress and findings are reported through
 * responseStart, responseUpdated and responseFinish. The constructor builds scanClient and starts
 * a background loader that fills packages and appScanResults while holding the packages monitor;
 * run() synchronizes on that monitor before reading appScanResults. Findings set isSafe to false
 * and are added to problems, which getResponseResult exposes in states 3 and 4. However run ends,
 * a BatchInfo with scanType, appScanResults and scanClient is posted on EventBus.
 */
package com.dalrotor.scannertool.scan.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.UploadScanResultManager;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.event.BatchInfo;
import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.NetworkUtil;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class VirusSecurityScanAction extends ScanAction {
	private Context appContext = ApplicationEx.getInstance();
	/**
	 * Starts true and is only ever set to false, by a qualifying score in either pass.
	 */
	private boolean isSafe = true;
	private List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
	/**
	 * Filled in the same order as packages, skipping null entries and any whose lookup threw.
	 * run() relies on this order when it maps cache results back by index.
	 */
	private List<com.c.a.b.f> appScanResults = new ArrayList<com.c.a.b.f>();
	private List<PackageInfo> packages = new ArrayList<PackageInfo>();
	private com.c.a.a.a_2 scanClient;
	private int scanType;

	public VirusSecurityScanAction(ScanListener listener, int scanType) {
		super(listener);
		Context context = ApplicationEx.getInstance();
		String androidId = Settings.Secure.getString(
				ApplicationEx.getInstance().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		int verbose = 1;
		// make sure the upload manager singleton exists
		UploadScanResultManager.getInstance();
		this.scanType = scanType;
		scanClient = new com.c.a.a.a_2.a_3().setContext(context).setRegion(com.c.a.b.g.INTL).setConnectionTimeout(3000).setSocketTimeout(5000).setToken("YOUR_SCAN_SDK_TOKEN").setDeviceId(
				androidId).setVerbose(verbose).build();

		// The cast applies before the multiplication, so the fraction is dropped. For example, a
		// random value of 0.7 gives 13.5, then 13, then 13000. Results range from 10000 to 14000
		// in steps of 1000.
		delay = (long) (Math.random() * 5 + 10) * 1000;
		actionType = ScanActionType.ACTION_VIRUS;
		timeout = 60 * 1000;
		Logger.d("VirusSecurityScanAction", "min_running_time:" + delay);
		//获取安装的app
		TaskScheduler.run(new Runnable() {

			@Override
			public void run() {
				// The monitor is held for the whole load, so run() can block on it until
				// appScanResults is complete.
				synchronized (packages) {
					Logger.d("VirusSecurityScanAction", "start load app info");
					packages.addAll(WifiCheckManager.getInstance()
							.getPackageListToScan(true));
					appScanResults.clear();
					for (PackageInfo packageInfo : packages) {
						if (packageInfo != null
								&& packageInfo.applicationInfo != null) {
							// A failure on one package is swallowed so that the remaining packages
							// still load.
							try {
								com.c.a.b.f appScanResult = scanClient
										.populatePkgInfo(packageInfo.packageName,
												packageInfo.applicationInfo.publicSourceDir);
								appScanResults.add(appScanResult);
							} catch (Exception e) {
							}
						}
					}
					Logger.d("VirusSecurityScanAction", "end load app info");
				}
			}
		});

	}

	@Override
	protected ScanResultItem getResponseResult() {
		ScanResultItem item = new ScanResultItem();
		// States 1 and 2 give only the name. States 3 and 4 also carry isSafe and the problems
		// list itself, not a copy. Any other state returns an empty item.
		switch (state) {
		case 1: {
			int nameResId = R.string.malware_scan_start;
			// The virus string is used when scanType matches 4; otherwise the malware string is
			// used.
			if (TypeUtil.typeMatch(scanType, 4)) {
				nameResId = R.string.virus_scan_start;
			}
			item.name = ResourceUtil.getString(nameResId);

			break;
		}
		case 2: {
			int nameResId = R.string.malware_scan_start;
			if (TypeUtil.typeMatch(scanType, 4)) {
				nameResId = R.string.virus_scan_start;
			}
			item.name = ResourceUtil.getString(nameResId);
			break;
		}
		case 3:
		case 4: {
			int nameResId = R.string.malware_scan_start;
			if (TypeUtil.typeMatch(scanType, 4)) {
				nameResId = R.string.virus_scan_start;
			}
			item.name = ResourceUtil.getString(nameResId);
			item.clean = isSafe;
			item.extra = problems;
			break;
		}
		}

		return item;
	}

	@Override
	public void run() {
		try {
			responseStart();
			responseUpdated();
			// Returning here still runs the finally block, so responseFinish and the BatchInfo
			// post also happen for a cancelled scan.
			if (cancelled.get())
				return;
			// wait until the app info loader has released the list
			synchronized (packages) {
				
			}
			
			// Exits early when state is already 4; as with cancellation, the finally block still
			// finishes and posts.
			if (state == 4) {
				return;
			}
			Logger.d("VirusSecurityScanAction", "start parse local");
			com.c.a.a.f result = scanClient
					.cacheCheck(appScanResults);
			
			List<com.c.a.b.f> unknownPkgs = new ArrayList<com.c.a.b.f>();
			// A score of 8 or more becomes a problem built with 100 and 0, but only when scanType
			// matches 4. Exactly 7 becomes one built with 200 and 5 when scanType matches 4 or 32.
			// A score of -1 queues the package for the cloud pass, and any other score is ignored.
			for (int i = 0; i < result.getList().size(); i++) {
				com.c.a.b.b_2 info = result.getList()
						.get(i);
				if (info.getScore() >= 8) {
					if (TypeUtil.typeMatch(scanType, 4)) {
						isSafe = false;
						problems.add(SecurityProblemInfo.createFromAppInfo(info,
								100, 0));
					}
				} else if (info.getScore() == 7) {
					if (TypeUtil.typeMatch(scanType, 4)
							|| TypeUtil.typeMatch(scanType, 32)) {
						isSafe = false;
						problems.add(SecurityProblemInfo.createFromAppInfo(info,
								200, 5));
					}
				} else if (info.getScore() == -1) {
					// Index i is used into appScanResults, so the cache result list must keep the
					// order of the list given to cacheCheck.
					unknownPkgs.add(appScanResults.get(i));
				}
			}
			Logger.d("VirusSecurityScanAction", "parse cache finish: " + (result.getList().size()) + "-"+unknownPkgs.size());

			Logger.d("VirusSecurityScanAction", "scan from cloud begin: " + unknownPkgs.size());
			// The cloud pass runs only when there are unknown packages and a connection exists. If
			// either is missing, or the lookup reports failure, those packages add no problems and
			// isSafe stays as it is.
			if (!unknownPkgs.isEmpty()) {
				if (NetworkUtil.isConnected(appContext)) {
					com.c.a.a.f lookupResult = scanClient
							.cloudScan(unknownPkgs);

					if (lookupResult.isSuccess()) {
						for (int j = 0; j < lookupResult.getList().size(); j++) {

							com.c.a.b.b_2 info = lookupResult
									.getList().get(j);
							if (info.getScore() >= 8) {

								if (TypeUtil.typeMatch(scanType, 4)) {
									isSafe = false;
									problems.add(SecurityProblemInfo
											.createFromAppInfo(info, 100, 0));
								}
							} else if (info.getScore() == 7) {
								if (TypeUtil.typeMatch(scanType, 4)
										|| TypeUtil.typeMatch(scanType, 32)) {
									isSafe = false;
									problems.add(SecurityProblemInfo
											.createFromAppInfo(info, 200, 5));
								}
							} else if (info.getScore() == -1) {
								// A -1 from the cloud is only logged and does not count as a
								// problem.
								Logger.d("VirusSecurityScanAction",
										"scan from cloud result -1: "
												+ info.getPackageName());
							}
						}
					}
				}
			}
			Logger.d("VirusSecurityScanAction", "scan from cloud end");

			Logger.d("VirusSecurityScanAction", "scan end: " + problems.size());
		} catch (Exception e) {
			// Exceptions are logged, not rethrown; problems found before the failure are kept.
			Logger.error(e);
		} finally {
			responseFinish();
			// Posted after responseFinish on every path, including early returns and exceptions.
			EventBus.getDefault().post(new BatchInfo(scanType, appScanResults, scanClient));
		}
	}
}
