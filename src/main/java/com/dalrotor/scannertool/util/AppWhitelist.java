/*
 * Holds two static lists of package names, both pointing to one mutable list, and two card sizes
 * computed once when the class is first loaded.
 */
package com.dalrotor.scannertool.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Apps suggested for locking (messaging, social, mail, photos, contacts, store), and the sizes of
 * the main security card.
 */
public class AppWhitelist {
    /**
     * A mutable ArrayList. recommendPackages refers to this same object, so adding or removing
     * entries here changes both.
     */
    public static List<String> recommendedApps = new ArrayList<String>(Arrays.asList(
            "com.whatsapp",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.instagram.android",
            "com.snapchat.android",
            "com.twitter.android",
            "org.telegram.messenger",
            "com.viber.voip",
            "com.skype.raider",
            "jp.naver.line.android",
            "com.tencent.mm",
            "com.google.android.gm",
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.google.android.apps.photos",
            "com.android.gallery3d",
            "com.android.contacts",
            "com.google.android.contacts",
            "com.android.vending"));

    /**
     * The locker screen's "recommended" section uses the same apps.
     */
    public static List<String> recommendPackages = recommendedApps;

    /**
     * Height in px of the empty band at the top of the card list, under which the security status
     * stays visible.
     */
    public static int cardStubHeight = DensityUtil.dp2Px(240);

    /**
     * Least height in px of the card list: one screen, so it can always scroll over the status.
     */
    public static int cardMinHeight = DensityUtil.getScreenHeight();
}
