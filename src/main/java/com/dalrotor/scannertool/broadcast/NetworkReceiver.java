/*
 * Handles connectivity broadcasts. Only when the active network is a connected Wi-Fi with a known
 * BSSID does it read the SSID and BSSID on the receiving thread. It then hands the checked-network
 * lookup and any notice to TaskScheduler's worker, which keeps onReceive short.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.WifiHelper;

/**
 * When Wi-Fi connects to a network (BSSID) that has never passed a Wi-Fi scan, offers the Wi-Fi
 * security check notice naming its SSID.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky state delivered on registration is not a new connection.
        if (isInitialStickyBroadcast() || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // getActiveNetworkInfo returns null when there is no network at all, hence the null check
        // next.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Mobile data, or a network that is still connecting, posts nothing.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }
        WifiHelper wifiHelper = new WifiHelper(context);
        final String bssid = wifiHelper.getBSSID();
        final String ssid = wifiHelper.getSSID();
        // Without a BSSID the network cannot be matched against checked ones, so no notice is
        // sent; a null SSID is passed on as it is.
        if (bssid == null) {
            return;
        }
        // Creating the manager queues its load of checked networks on the worker first, so the
        // check below sees the loaded list.
        final WifiCheckManager checkManager = WifiCheckManager.getInstance();
        // The lookup runs on the worker so it comes after the manager's queued load; a broadcast
        // sends at most one notice.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (!checkManager.isCheckedWifi(bssid)) {
                    NotificationHelper.getInstance().sendWifiSecurityCheckNotification(ssid);
                }
            }
        });
    }
}
