package com.dalrotor.scannertool.util;

import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of connection types (ConnectivityManager.TYPE_*). Mobile (type 0) is left out on purpose:
 * a lost connection is reported with type 0 and must show as disconnected;
 * NetworkUtil.getNetWorkTypeName names mobile itself.
 */
public class NetworkTypeNames {
    public static Map<Integer, String> typeNames = new HashMap<Integer, String>();

    static {
        typeNames.put(ConnectivityManager.TYPE_WIFI, "Wi-Fi");
        typeNames.put(ConnectivityManager.TYPE_ETHERNET, "Ethernet");
        typeNames.put(ConnectivityManager.TYPE_BLUETOOTH, "Bluetooth");
        typeNames.put(ConnectivityManager.TYPE_VPN, "VPN");
        typeNames.put(ConnectivityManager.TYPE_WIMAX, "WiMAX");
    }
}
