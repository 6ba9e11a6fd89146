/*
 * Turns connectivity-change broadcasts into NetworkItem events on the default EventBus, chosen by
 * the detailed state of the NetworkInfo in the intent. Only the connected event carries data: the
 * Wi-Fi name, the active network type from NetworkUtil and the NetworkInfo itself. Scanning,
 * connecting and all other states post placeholder items, and obtaining an address posts nothing.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrotor.scannertool.activity.NetworkStatusActivity;
import com.dalrotor.scannertool.model.event.NetworkItem;
import com.dalrotor.scannertool.util.NetworkUtil;

import de.greenrobot.event.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network type and Wi-Fi name are read before the action check, so they are queried for
        // every broadcast, even when nothing is posted.
        int networkType = NetworkUtil.getNetWorkType(cm.getActiveNetworkInfo());
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String wifiName = NetworkStatusActivity.extractSSIDString(wifiInfo.getSSID());

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        	DetailedState state = info.getDetailedState();
        	switch (state) {
        	case SCANNING:{
        		// The label is posted with this spelling, so any comparison against it must use
        		// the same text.
        		EventBus.getDefault().post(new NetworkItem("scaning", null, 0, null));
                break;
            }
            case OBTAINING_IPADDR: {
                // No event is posted in this state, so it never appears on the bus.
                break;
            }
            case CONNECTED: {
                EventBus.getDefault().post(new NetworkItem("connected", wifiName, networkType, info));
                break;
            }
            case CONNECTING: {
            	EventBus.getDefault().post(new NetworkItem("connecting", null, 0, null));
            	break;
            }
            default: {
                EventBus.getDefault().post(new NetworkItem("default", null, 0, null));
            }
            }
        }
    }
}
