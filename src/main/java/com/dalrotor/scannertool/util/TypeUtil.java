package com.dalrotor.scannertool.util;

public class TypeUtil {

    /**
     * Whether the scan type includes the flag (scan types are bit flags: 1 Wi-Fi, 4 virus,
     * 16 new app, 32 malware).
     */
    public static boolean typeMatch(int type, int flag) {
        return (type & flag) != 0;
    }
}
