/*
 * Describes one network entry by connect type, title, type code and Android NetworkInfo. All four
 * are set once in the constructor and read through getters.
 */
package com.dalrotor.scannertool.model.event;

import android.net.NetworkInfo;

public class NetworkItem {

    /**
     * These fields have package access, so classes in this package can still change them directly.
     */
    int networkType;
    String title;
    String connectType;
    NetworkInfo info;
    public NetworkItem(String connectType, String title, int networkType, NetworkInfo info) {
        this.connectType = connectType;
        this.title = title;
        this.networkType = networkType;
        this.info = info;
    }

    public String getNetworkConnectType() {
        return connectType;
    }

    public NetworkInfo getInfo() {
        return info;
    }

    public int getNetworkType() {
        return networkType;
    }

    public String getTitle() {
        return title;
    }
}
