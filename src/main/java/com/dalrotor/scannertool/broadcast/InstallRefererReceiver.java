/*
 * Parses the install-referrer broadcast's URL-encoded query string. It saves the channel, the
 * sub-channel and the whole decoded referrer to preferences; utm_source is only logged.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.log.Logger;

import java.net.URLDecoder;

public class InstallRefererReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception, including one from a null action or a bad encoding, is swallowed
		// silently. Preferences written before the exception stay written.
		try {
			if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				if (intent.hasExtra("referrer")) {
					Logger.d("InstallRefererReceiver", "Install:" + intent.getStringExtra("referrer"));
					String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
					// For example, "channel=a&x&sub_ch=b=c" stores channel "a", skips "x" because
					// it has one part, and stores sub_ch "b" because only the second part is kept.
					// A later duplicate key overwrites an earlier one.
					String[] splits = referrer.split("&");
					String utmSource = "";
					for (String pair : splits) {
						String[] keyValue = pair.split("=");
						if (keyValue.length < 2) {
							continue;
						}
						if (keyValue[0].equals("utm_source")) {
							utmSource = keyValue[1];
						} else if (keyValue[0].equals("channel")) {
							PreferenceManager.setString("channel", keyValue[1]);
							PreferenceManager.setString("referrer", referrer);
						} else if (keyValue[0].equals("sub_ch")) {
							PreferenceManager.setString("sub_ch", keyValue[1]);
						}
					}
					Logger.d("InstallRefererReceiver", String
							.format("Install(%s)", utmSource));
				}
			}
		} catch (Exception ex) {
		}
	}
}
