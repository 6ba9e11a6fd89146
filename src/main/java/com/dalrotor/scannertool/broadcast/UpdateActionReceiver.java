/*
 * Saves the update URL from the broadcast to preferences. Only when "isGooglePlay" is true does it
 * open the URL with a browsable VIEW intent; otherwise the URL is just stored.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalrotor.scannertool.locker.PreferenceManager;

public class UpdateActionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String updateUrl = intent.getStringExtra("updateUrl");
		boolean isGooglePlay = intent.getBooleanExtra("isGooglePlay", false);
		PreferenceManager.setString("notification_update_url", updateUrl);
		if (isGooglePlay) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceManager.getString("notification_update_url", "")));
			it.addCategory(Intent.CATEGORY_BROWSABLE);
			// With component and selector cleared, the intent resolves by its action, data and
			// category alone.
			it.setComponent(null);
			it.setSelector(null);
			// setFlags replaces any earlier flags instead of adding to them.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}
}
