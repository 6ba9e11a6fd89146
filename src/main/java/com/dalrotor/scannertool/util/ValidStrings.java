/*
 * Turns names that may be null or wrapped in quotes into HTML-escaped display text.
 */
package com.dalrotor.scannertool.util;

import android.text.TextUtils;

public class ValidStrings {

    /**
     * Makes a name (such as an SSID) safe to show inside HTML text: null becomes "", surrounding
     * quotes are dropped and HTML characters are escaped.
     */
    public static String convertValidString(String s) {
        if (s == null) {
            return "";
        }
        // For example, the SSID Home <5G> wrapped in quotes becomes Home &lt;5G&gt;, while a lone
        // quote character is left as it is.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return TextUtils.htmlEncode(s);
    }
}
