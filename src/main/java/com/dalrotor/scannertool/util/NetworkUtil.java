/*
 * Reads the active connection from ConnectivityManager and names connection types through
 * NetworkTypeNames.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrotor.scannertool.R;

public class NetworkUtil {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; a network that exists but
        // is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * The connection's ConnectivityManager.TYPE_*; -1 without a connection.
     */
    public static int getNetWorkType(NetworkInfo info) {
        return info == null ? -1 : info.getType();
    }

    public static String getNetWorkTypeName(Context context, int type) {
        // Mobile is checked first because NetworkTypeNames leaves it out. Every other type,
        // including -1, goes through the map and falls back to the unknown string.
        if (type == ConnectivityManager.TYPE_MOBILE) {
            return context.getString(R.string.network_type_mobile);
        }
        Integer name = NetworkTypeNames.typeNames.get(type);
        return context.getString(name != null ? name : R.string.network_type_unknown);
    }
}
