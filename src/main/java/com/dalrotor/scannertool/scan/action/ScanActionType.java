/*
 * Lists the seven scan checks, each with a fixed int key from 1 to 7 returned by getType;
 * ScanAction stamps the constant into each reported item's result.
 */
package com.dalrotor.scannertool.scan.action;

/**
 * What a scan action checks. getType() is the action's row key on the scan screen; rows are shown
 * in ascending key order, which is the order a full scan runs them.
 */
public enum ScanActionType {
    ACTION_WIFI_ENCRYPT(1),
    ACTION_DNS_SAFE(2),
    ACTION_ARP_SAFE(3),
    ACTION_SSL_SAFE(4),
    ACTION_ROOT_SAFE(5),
    ACTION_VIRUS(6),
    ACTION_SPITE_APP(7);

    private final int type;

    ScanActionType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
