/*
 * Keeps the protected package names in a public static ArrayList, so callers test membership with
 * contains; the list is neither final nor unmodifiable, so it can be added to at run time.
 */
package com.dalrotor.scannertool.data.apps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packages that a memory clean must never stop: the system UI, phone, input, launchers and this
 * app itself.
 */
public class ProtectedAppList {
    /**
     * Exact package names, matched whole; "android" and "system" name core processes, and the last
     * entry is this app's own package.
     */
    public static List<String> packages = new ArrayList<String>(Arrays.asList(
            "android",
            "system",
            "com.android.systemui",
            "com.android.phone",
            "com.android.settings",
            "com.android.bluetooth",
            "com.android.nfc",
            "com.android.providers.telephony",
            "com.android.providers.media",
            "com.android.providers.contacts",
            "com.android.providers.settings",
            "com.android.inputmethod.latin",
            "com.google.android.inputmethod.latin",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.launcher",
            "com.android.launcher3",
            "com.google.android.apps.nexuslauncher",
            "com.dalrotor.scannertool"));
}
