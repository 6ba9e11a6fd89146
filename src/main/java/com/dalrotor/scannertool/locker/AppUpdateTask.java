/*
 * Posts the notification that offers an app update, as the Runnable that
 * NotificationHelper.sendAppUpdateNotification hands to AsyncExecutor. It stores the check time in
 * preferences, builds a one-shot broadcast carrying the update's URL and store flag, fills a
 * one-line custom layout, logs an analytics event and posts through the helper's
 * NotificationManager.
 */
package com.dalrotor.scannertool.locker;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.updater.api.model.UpdateInfo;
import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.util.Analytics;
import com.dalrotor.scannertool.util.ResourceUtil;

class AppUpdateTask implements Runnable {
	/**
	 * Supplies the context and NotificationManager, read directly from its package-private fields.
	 */
	final NotificationHelper helper;
	final UpdateInfo updateInfo;

	AppUpdateTask(NotificationHelper helper, UpdateInfo updateInfo) {
		this.helper = helper;
		this.updateInfo = updateInfo;
	}
	
	@Override
	public void run() {
		long now = System.currentTimeMillis();
		// Written before anything is built, so the time is stored even if a later step throws.
		PreferenceManager.setLong("last_check_notify_time", now);

		Intent intent = new Intent("com.dalrotor.scannertool.action.update");
		String updateUrl = updateInfo.getUrl();
		intent.putExtra("isGooglePlay", updateInfo.isGooglePlay());
		intent.putExtra("updateUrl", updateUrl);
		// The truncated current time gives each run a new request code, so each update notice gets
		// its own PendingIntent and extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(helper.context, (int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

		RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
		remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtil.getString(R.string.notify_update_found_title));
		remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notification_update));
		remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_security_center);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(helper.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pendingIntent);
		Analytics.onStartSession(ApplicationEx.getInstance());
		Analytics.logEvent("升级提示-通知栏");
		Analytics.onEndSession(ApplicationEx.getInstance());
		// No other notify call in NotificationHelper uses id 256, so a newer update notice
		// replaces only an older one.
		helper.notificationManager.notify(256, builder.build());
	}
}
