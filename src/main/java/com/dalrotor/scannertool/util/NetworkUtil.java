package com.dalrotor.scannertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The connection's ConnectivityManager.TYPE_*; -1 without a connection.
     */
    public static int getNetWorkType(NetworkInfo info) {
        return info == null ? -1 : info.getType();
    }

    public static String getNetWorkTypeName(Context context, int type) {
        if (type == ConnectivityManager.TYPE_MOBILE) {
            return "Mobile data";
        }
        String name = NetworkTypeNames.typeNames.get(type);
        return name != null ? name : "Unknown network";
    }
}
