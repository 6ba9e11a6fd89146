/*
 * Null-safe emptiness test; strings of only whitespace count as non-empty.
 */
package com.dalrotor.scannertool.util;

public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
