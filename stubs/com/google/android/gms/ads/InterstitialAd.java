// Stand-in for Google Mobile Ads (com.google.android.gms.ads.InterstitialAd); ads are not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads: isLoaded() is always false and show() does nothing.
 */
public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Google Mobile Ads gives true once an ad loads.
        return false;
    }

    public void show() {
    }
}
