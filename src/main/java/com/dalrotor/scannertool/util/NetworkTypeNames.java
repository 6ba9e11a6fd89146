/*
 * Lookup table from connection type to string resource id, filled once when the class loads.
 * NetworkUtil.getNetWorkTypeName reads it, and types absent from it map to null.
 */
package com.dalrotor.scannertool.util;

import android.net.ConnectivityManager;

import com.dalrotor.scannertool.R;

import java.util.HashMap;
import java.util.Map;

/**
 * R.string ids of the names of connection types (ConnectivityManager.TYPE_*). Mobile (type 0) is
 * left out on purpose: a lost connection is reported with type 0 and must show as disconnected;
 * NetworkUtil.getNetWorkTypeName names mobile itself.
 */
public class NetworkTypeNames {
    /**
     * The map is public and mutable, so any entry added at run time changes the names NetworkUtil
     * shows.
     */
    public static Map<Integer, Integer> typeNames = new HashMap<Integer, Integer>();

    static {
        typeNames.put(ConnectivityManager.TYPE_WIFI, R.string.network_type_wifi);
        typeNames.put(ConnectivityManager.TYPE_ETHERNET, R.string.network_type_ethernet);
        typeNames.put(ConnectivityManager.TYPE_BLUETOOTH, R.string.network_type_bluetooth);
        typeNames.put(ConnectivityManager.TYPE_VPN, R.string.network_type_vpn);
        typeNames.put(ConnectivityManager.TYPE_WIMAX, R.string.network_type_wimax);
    }
}
