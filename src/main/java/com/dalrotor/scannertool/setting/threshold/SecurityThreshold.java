package com.dalrotor.scannertool.setting.threshold;

/**
 * Limits above which the toolbar shows a warning.
 */
public class SecurityThreshold {
    /**
     * Memory use, in percent, from which the boost tile turns red.
     */
    public static int memoryWarnPercent = 80;
}
