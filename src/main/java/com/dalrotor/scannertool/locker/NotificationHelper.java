/*
 * Builds and posts the app's custom-layout status-bar notifications, one public send method per
 * alert kind, each ending in notify with its own fixed id so a repeat of that kind replaces the
 * earlier one. Each makes a one-shot PendingIntent, fills a RemoteViews inline or through a
 * private helper that returns null to cancel, then logs an analytics event. Several methods work
 * on AsyncExecutor; the Wi-Fi, battery-drain and network methods first apply a per-day quota held
 * in PreferenceManager, the temperature method a two-hour gap. AppUpdateTask reads the context and
 * manager fields.
 */
package com.dalrotor.scannertool.locker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.updater.api.model.UpdateInfo;
import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.activity.BatteryInstantActivity;
import com.dalrotor.scannertool.activity.BatterySaveActivity;
import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.activity.CpuUsageListActivity;
import com.dalrotor.scannertool.activity.JunkCleanActivity;
import com.dalrotor.scannertool.activity.NetworkStatusActivity;
import com.dalrotor.scannertool.activity.SecurityScanActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.async.AsyncExecutor;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
import com.dalrotor.scannertool.util.Analytics;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.AppConfig;
import com.dalrotor.scannertool.util.MemoryUtil;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.util.StringUtils;
import com.dalrotor.scannertool.util.ValidStrings;
import com.dalrotor.scannertool.log.Logger;

import java.util.List;

public class NotificationHelper {
	/**
	 * Application context from ApplicationEx, so it does not tie the helper to any screen's
	 * lifetime.
	 */
	Context context;
	NotificationManager notificationManager;
	/**
	 * Created on the first getInstance call and then returned to every later caller.
	 */
	private static NotificationHelper instance;

	/**
	 * Checks instance both outside and inside the lock, so calls after creation take no lock while
	 * two threads racing on the first call still create only one helper.
	 */
	public static NotificationHelper getInstance() {
		if(instance == null) {
			synchronized (ReceiverManager.class) {
				if(instance == null) {
					instance = new NotificationHelper();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Needs the ApplicationEx singleton to exist already, since both fields come from it.
	 */
	public NotificationHelper() {
		this.context = ApplicationEx.getInstance();
		this.notificationManager = (NotificationManager) ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * All work, including the MemoryCleaner list query, runs on AsyncExecutor rather than the
	 * caller's thread.
	 */
	public void sendBoostNotification() {
		AsyncExecutor.run(new Runnable() {
			@Override
			public void run() {
				// Every activity-opening notification here sets parent_type and back_to_main on
				// the intent; only the parent_type value differs between them.
				Intent intent = IntentUtil.createActivityStartIntent(context, ShortcutActivity.class);
				intent.putExtra("parent_type", "加速页面-通知栏");
				intent.putExtra("back_to_main", true);
				// The truncated current time serves as the request code, so each call gets a
				// separate PendingIntent rather than updating an earlier one; FLAG_ONE_SHOT lets
				// it be used once.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

				// Called before any resource string is read, so the text follows whatever locale
				// AppConfig applies.
				AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
				RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
				remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_boost);
				remoteViews.setTextViewText(R.id.tv_title, ResourceUtil.getString(R.string.notify_boost_title));
				remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));

				// The shown count is never below 5: a list of 2 entries displays 5, a list of 9
				// displays 9.
				int num = Math.max(5, MemoryCleaner.getInstance()
						.getCanCleanList(true, true).size());
				// The string resource is a format string whose result passes through
				// Html.fromHtml, so it may hold markup around the formatted count.
				remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_boost_content),
						FileSizeUtil.formatLocaleInteger(num))));
				setViewBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
				remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.boost_do_boost));

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
				Analytics.onStartSession(ApplicationEx.getInstance());
				Analytics.logEvent("通知栏显示-加速");
				Analytics.onEndSession(ApplicationEx.getInstance());
				// Id 16 belongs to boost alone, so repeated calls leave one boost notification
				// showing.
				notificationManager.notify(16, builder.build());
			}
		});
		
	}

	/**
	 * Runs on the calling thread and has no rate limit; it shares layout and icon with
	 * sendBatteryLowPowerNotification, differing only in strings, parent_type, event name and id
	 * 32.
	 */
	public void sendOneTapSaveBattery() {
		Intent intent = IntentUtil.createActivityStartIntent(context, BatterySaveActivity.class);
		intent.putExtra("parent_type", "省电页面-通知栏-一键省电");
		intent.putExtra("back_to_main", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
		
		AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
		RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
		remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtil.getString(R.string.notify_save_battery_content));
		remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_save_battery_action));
		remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
		Analytics.onStartSession(ApplicationEx.getInstance());
		Analytics.logEvent("通知栏显示-一键省电");
		Analytics.onEndSession(ApplicationEx.getInstance());
		notificationManager.notify(32, builder.build());
	}

	/**
	 * The temperature is only displayed and never compared with a threshold here, so the caller
	 * decides when it counts as high.
	 */
	public void sendHighTemperatureNotification(final int temperature) {
		AsyncExecutor.run(new Runnable() {
			@Override
			public void run() {
				// A missing key reads as 0, so the first call passes; later the gap must exceed
				// 7,200,000 ms, so a call 1 h 59 min after the last post is dropped without any
				// trace.
				long lastNotifyTime = PreferenceManager.getLong("high_temperature_time", 0);
				// Show at most once every two hours
				if (System.currentTimeMillis() - lastNotifyTime > 1000 * 60 * 60 * 2) {
					Intent intent = IntentUtil.createActivityStartIntent(context, CpuUsageListActivity.class);
					intent.putExtra("parent_type", "降温頁面-通知栏");
					intent.putExtra("back_to_main", true);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

					AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
					RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
					remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_temperature);
					remoteViews.setTextViewText(R.id.tv_notification_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_cooler_content), FileSizeUtil.formatLocaleInteger(temperature))));
					remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_cooler_action));

					NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
					Analytics.onStartSession(ApplicationEx.getInstance());
					Analytics.logEvent("通知栏显示-降温通知");
					Analytics.onEndSession(ApplicationEx.getInstance());
					notificationManager.notify(64, builder.build());

					// Stored only after notify, so a skipped call leaves the window where it was.
					PreferenceManager.setLong("high_temperature_time", System.currentTimeMillis());
				} 
			}
		});
		
	}

	/**
	 * Runs on the calling thread, with the daily quota checked before anything is built.
	 */
	public void sendWifiSecurityCheckNotification(String ssid) {
		long lastNotifyTime = PreferenceManager.getLong("last_notification_wifi_check_time", 0);
		// A stored 0 on first use is not today, so the counter starts from 0.
		boolean isToday = DateUtils.isToday(lastNotifyTime);

		if(!isToday) {
			PreferenceManager.setInt("notification_wifi_check_count", 0);
		}

		// At most three notifications per day
		int countWifi = PreferenceManager.getInt("notification_wifi_check_count", 0);
		// The first three calls of a day read 0, 1 and 2 and store 1, 2 and 3; a fourth reads 3
		// and returns.
		if (countWifi > 2) {
			return;
		}
		// Count and time are written before posting, so the quota is used even if a later step
		// throws.
		PreferenceManager.setInt("notification_wifi_check_count", ++countWifi);
		PreferenceManager.setLong("last_notification_wifi_check_time", System.currentTimeMillis());

		Logger.debug("wifi", "send notify now ...");

		Intent intent = IntentUtil.createActivityStartIntent(context, SecurityScanActivity.class);
		// SecurityScanActivity receives scan_type 1 from here and 16 from
		// sendInstalledAppSecurityCheckNotification.
		intent.putExtra("scan_type", 1);
		intent.putExtra("parent_type", "安全扫描-WIFI接入通知点击");
		intent.putExtra("back_to_main", true);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
		remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_wifi);
		String ssidValid = ValidStrings.convertValidString(ssid);
		// Limits the shown name: a 25-character SSID becomes its first 20 characters plus "...",
		// 23 in all.
		if (ssidValid.length() > 20) {
			ssidValid = ssidValid.substring(0, 20) + "...";
		}
		remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(
				String.format(
						ResourceUtil.getString(R.string.notify_wifi_check_title),
						ssidValid)));
		remoteViews.setTextColor(R.id.tv_title,
				ResourceUtil.getColor(R.color.color_E04E586A));
		remoteViews.setTextViewText(R.id.tv_content, ResourceUtil.getString(R.string.notify_wifi_check_content));
		remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_wifi_check));
		setViewBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);

		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				(int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
		Analytics.onStartSession(ApplicationEx.getInstance());
		Analytics.logEvent("通知栏显示-WIFI安全扫描");
		Analytics.onEndSession(ApplicationEx.getInstance());
		// Id 8 keeps a single Wi-Fi check notification visible at a time.
		notificationManager.notify(8,builder.build());
	}

	/**
	 * Same shape as sendOneTapSaveBattery, on the calling thread and without a rate limit, posted
	 * as id 128.
	 */
	public void sendBatteryLowPowerNotification() {
		Intent intent = IntentUtil.createActivityStartIntent(context, BatterySaveActivity.class);
		intent.putExtra("parent_type", "省电页面-通知栏-低电量通知");
		intent.putExtra("back_to_main", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());

		AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
		RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
		remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtil.getString(R.string.notify_low_battery_content));
		remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_low_battery_action));
		remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
		Analytics.onStartSession(ApplicationEx.getInstance());
		Analytics.logEvent("通知栏显示-低电量通知");
		Analytics.onEndSession(ApplicationEx.getInstance());
		notificationManager.notify(128, builder.build());
	}

	/**
	 * Runs on AsyncExecutor because createAppCheckViews loads the app's label and icon bitmap;
	 * with no label found nothing is posted or logged.
	 */
	public void sendInstalledAppSecurityCheckNotification(final String packageName) {
		AsyncExecutor.run(new Runnable() {
			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, SecurityScanActivity.class);
				// The newly installed package is passed along with scan_type 16.
				intent.putExtra("scan_type", 16);
				intent.putExtra("package_name", packageName);
				intent.putExtra("parent_type", "安全扫描-新装APP通知点击");
				intent.putExtra("back_to_main", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

				RemoteViews remoteViews = createAppCheckViews(packageName);
				if (remoteViews != null) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
					Analytics.onStartSession(ApplicationEx.getInstance());
					Analytics.logEvent("通知栏显示-新装APP安全扫描");
					Analytics.onEndSession(ApplicationEx.getInstance());
					notificationManager.notify(2048, builder.build());
				}
			}
		});
		
	}

	/**
	 * A junkSize of zero or less makes createJunkCleanViews return null, so nothing is posted or
	 * logged.
	 */
	public void sendJunkCleanNotification(final long junkSize) {
		AsyncExecutor.run(new Runnable() {
			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, JunkCleanActivity.class);
				intent.putExtra("parent_type", "垃圾清理-预扫描通知点击");
				intent.putExtra("back_to_main", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

				RemoteViews remoteViews = createJunkCleanViews(junkSize);
				if (remoteViews != null) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
					Analytics.onStartSession(ApplicationEx.getInstance());
					Analytics.logEvent("通知栏显示-预扫描通知");
					Analytics.onEndSession(ApplicationEx.getInstance());
					notificationManager.notify(8192, builder.build());
				}
			}
		});
		
	}

	/**
	 * AppUpdateTask uses this helper's context and notificationManager fields, so the helper must
	 * be fully built first.
	 */
	public void sendAppUpdateNotification(final UpdateInfo updateInfo) {
		AsyncExecutor.run(new AppUpdateTask(this, updateInfo));
	}

	/**
	 * The daily quota is checked and used on the calling thread before the async part, so a call
	 * whose package later turns out to have no label still counts toward the three.
	 */
	public void sendBatteryDrainFastNotification(final String packageName) {

		long lastNotifyTime = PreferenceManager.getLong("last_notification_battery_drain_time", 0);
		boolean isToday = DateUtils.isToday(lastNotifyTime);

		if(!isToday) {
			PreferenceManager.setInt("notification_battery_drain_count", 0);
		}

		// At most three notifications per day
		int count = PreferenceManager.getInt("notification_battery_drain_count", 0);
		// Same three-per-day rule as the Wi-Fi method, with separate keys, so each alert kind has
		// its own count.
		if (count > 2) {
			return;
		}
		PreferenceManager.setInt("notification_battery_drain_count", ++count);
		PreferenceManager.setLong("last_notification_battery_drain_time", System.currentTimeMillis());

		AsyncExecutor.run(new Runnable() {
			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, BatteryInstantActivity.class);
				intent.putExtra("parent_type", "实时耗电-快速耗电通知点击");
				intent.putExtra("back_to_main", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

				// Besides building the views, this stores the package name and time in
				// preferences, but only when a label is found.
				RemoteViews remoteViews = createBatteryDrainViews(packageName);
				if (remoteViews != null) {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
					Analytics.onStartSession(ApplicationEx.getInstance());
					Analytics.logEvent("通知栏显示-快速耗电通知");
					Analytics.onEndSession(ApplicationEx.getInstance());
					notificationManager.notify(512, builder.build());
				}
			}
		});
		
	}

	/**
	 * Quota works as in sendBatteryDrainFastNotification, with its own keys, and is used even if
	 * no notification follows.
	 */
	public void sendNetWorkOccupantNotification(final String packageName) {
		long lastNotifyTime = PreferenceManager.getLong("last_notification_network_high_time", 0);
		boolean isToday = DateUtils.isToday(lastNotifyTime);

		if(!isToday) {
			PreferenceManager.setInt("notification_network_high_count", 0);
		}
		// At most three notifications per day
		int count = PreferenceManager.getInt("notification_network_high_count", 0);
		if (count > 2) {
			return;
		}
		PreferenceManager.setInt("notification_network_high_count", ++count);
		PreferenceManager.setLong("last_notification_network_high_time", System.currentTimeMillis());
		AsyncExecutor.run(new Runnable() {

			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, NetworkStatusActivity.class);
				intent.putExtra("parent_type", "实时网速-消耗网络带宽通知点击");
				intent.putExtra("back_to_main", true);
				// Stored before createNetworkViews is checked, so these keys change even when
				// nothing is posted; the CPU alarm writes its keys only after notify.
				PreferenceManager.setString("network_high_use_package_name", packageName);
				PreferenceManager.setLong("last_high_network_use_time", System.currentTimeMillis());
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

				RemoteViews remoteViews = createNetworkViews(packageName);
				if (remoteViews == null) {
					return;
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
				Analytics.onStartSession(ApplicationEx.getInstance());
				Analytics.logEvent("通知栏显示-消耗网络带宽通知");
				Analytics.onEndSession(ApplicationEx.getInstance());
				notificationManager.notify(1024, builder.build());
			}
		});
		
	}
	
	
	/**
	 * Has no quota or time gap of its own, so the caller controls how often it fires; it stops
	 * early when the list is empty or no entry qualifies.
	 */
	public void responseHighCpuAlarm() {
		AsyncExecutor.run(new Runnable() {
			@Override
			public void run() {
				List<ItemInfo> appInfoList = MemoryCleaner.getInstance().getCanCleanList(true, true);
				if (appInfoList.size() == 0) {
					return;
				}
				// Pick the non-system app using the most memory
				long maxMemory = 0;
				String packageName = "";
				for (ItemInfo appInfo : appInfoList) {
					if (!IconUtils.isSystemApp(appInfo.name)) {
						// Overwrites each non-system entry's size with the value from
						// MemoryUtil.getMemorySizebyPid, passing the entry's count field.
						appInfo.size = MemoryUtil.getMemorySizebyPid(ApplicationEx
								.getInstance(), appInfo.count);
						if (appInfo.size > maxMemory) {
							maxMemory = appInfo.size;
							packageName = appInfo.name;
						}
					}
				}
				// Empty when every entry is a system app or reports no memory above 0.
				if (StringUtils.isEmpty(packageName)) {
					return;
				}
				Intent intent = IntentUtil.createActivityStartIntent(context, CpuUsageListActivity.class);
				intent.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
				intent.putExtra("back_to_main", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

				RemoteViews remoteViews = createCpuViews(packageName);
				if (remoteViews == null) {
					return;
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
				Analytics.onStartSession(ApplicationEx.getInstance());
				Analytics.logEvent("通知栏显示-cpu高耗通知");
				Analytics.onEndSession(ApplicationEx.getInstance());
				notificationManager.notify(16384, builder.build());

				// Written only after a successful notify, so a missing label leaves the previous
				// values in place.
				PreferenceManager.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
				PreferenceManager.setString("cpu_high_use_package_name", packageName);
			}
		});
		
	}

	/**
	 * Returns null, and the caller posts nothing, when IconUtils returns an empty label for the
	 * package.
	 */
	private RemoteViews createAppCheckViews(String packageName) {
		String label = IconUtils.getNameByPackage(packageName, false);
		if (StringUtils.isEmpty(label)) {
			return null;
		}

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
		// The setImageViewBitmap call further down targets the same view and is applied after this
		// one.
		remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_security);
		remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(
				String.format(
						ResourceUtil.getString(R.string.notify_app_check_title),
						label)));
		remoteViews.setTextViewText(R.id.tv_content, ResourceUtil.getString(R.string.notify_app_check_content));
		remoteViews.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
		remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_security_check));
		remoteViews.setImageViewBitmap(R.id.iv_icon, IconUtils.getPackageBitmapIcon(packageName));
		return remoteViews;
	}

	private RemoteViews createJunkCleanViews(long junkSize) {
		// Zero or negative sizes return null, so a scan that found nothing posts no notification.
		if (junkSize <= 0) {
			return null;
		}
		AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
		RemoteViews view = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
		view.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
		view.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cleaner);
		view.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.clean));
		setViewBackground(view, R.id.tv_action, R.drawable.btn_green_selector_round100dp);

		// The title's format argument is the size as text from FileSizeUtil.formatFileSize, passed
		// with an empty extra-argument array.
		view.setTextViewText(R.id.tv_title, Html.fromHtml(
				String.format(
						ResourceUtil.getString(R.string.notify_junk_pre_scan),
						FileSizeUtil.formatFileSize(context, junkSize, true, new String[0]))));
		view.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
		view.setTextViewText(R.id.tv_content, ResourceUtil.getString(R.string.notify_junk_pre_scan_content));
		return view;
	}

	/**
	 * Returns null when the package has no label; otherwise it also records the package name and
	 * current time in preferences before building the views.
	 */
	private RemoteViews createBatteryDrainViews(String packageName) {
		AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
		String label = IconUtils.getNameByPackage(packageName, false);
		RemoteViews remoteViews = null;
		if (!StringUtils.isEmpty(label)) {
			PreferenceManager.setString("draining_fast_package_name", packageName);
			PreferenceManager.setLong("last_drain_fast_time", System.currentTimeMillis());
			remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);

			remoteViews.setTextViewText(R.id.tv_title, ResourceUtil.getString(R.string.notify_battery_harmful_title));
			remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
			remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notification_battery_harmful_app_tips), label)));
			remoteViews.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
			remoteViews.setImageViewBitmap(R.id.iv_icon, IconUtils.getPackageBitmapIcon(packageName));
			remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.stop));
			setViewBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
		}
		return remoteViews;
	}	

	/**
	 * Same shape as createBatteryDrainViews but writes no preferences; the button background is
	 * set with the same setInt call that setViewBackground wraps.
	 */
	private RemoteViews createNetworkViews(String packageName) {
		AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
		String label = IconUtils.getNameByPackage(packageName, false);
		RemoteViews remoteViews = null;
		if (!StringUtils.isEmpty(label)) {
			remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
			remoteViews.setTextViewText(R.id.tv_title, ResourceUtil.getString(R.string.notify_network_harmful_title));
			remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
			remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_network_harmful_app_tips), label)));
			remoteViews.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
			remoteViews.setImageViewBitmap(R.id.iv_icon, IconUtils.getPackageBitmapIcon(packageName));
			remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.stop));
			remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
		}
		return remoteViews;
	}

	/**
	 * Returns null when the package has no label, and the caller then posts nothing. The icon is a
	 * fixed drawable rather than the app's own.
	 */
	private RemoteViews createCpuViews(String packageName) {
		AppConfig.updateLocaleIfNeed(ApplicationEx.getInstance());
		String label = IconUtils.getNameByPackage(packageName, false);
		RemoteViews remoteViews = null;
		if (!StringUtils.isEmpty(label)) {
			remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(),
					R.layout.layout_notify_common_two_line);
			remoteViews.setTextViewText(R.id.tv_title,
					ResourceUtil.getString(R.string.notify_cpu_harmful_title));
			remoteViews.setTextColor(R.id.tv_title,
					ResourceUtil.getColor(R.color.color_E04E586A));
			remoteViews.setTextViewText(R.id.tv_content,
					Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_cpu_harmful_app_tips), label)));
			remoteViews.setTextColor(R.id.tv_content,
					ResourceUtil.getColor(R.color.color_8F4E586A));
			remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cpu);
			remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.stop));
			remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
		}
		return remoteViews;
	}
	
	/**
	 * RemoteViews holds no view reference, so the background is applied by naming the View method
	 * setBackgroundResource to be invoked with backgroundId when the views are inflated.
	 */
	private void setViewBackground(RemoteViews view, int id, int backgroundId) {
		view.setInt(id, "setBackgroundResource", backgroundId);
	}
	
}
