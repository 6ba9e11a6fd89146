/*
 * Stand-in for the ad library's loader: ads are not rebuilt in this project, so no ad is ever
 * requested or shown. The settings are not kept and the refresh calls are only logged.
 */
package com.dalrotor.scannertool.ad;

import com.dalrotor.scannertool.log.Logger;

public class AdLoader {

    /**
     * Kept only so the log lines can name the screen's ad view class; refreshAD and forceRefreshAD
     * call getClass on it, so it must not be null.
     */
    private final BaseAdView adView;

    public AdLoader(BaseAdView adView) {
        this.adView = adView;
    }

    public void setRefreshInterval(long refreshIntervalMs) {
    }

    public void setRefreshWhenClicked(boolean refreshWhenClicked) {
    }

    public void refreshAD() {
        Logger.d("ad", "refreshAD ignored (no ad library): " + adView.getClass().getSimpleName());
    }

    /**
     * force changes nothing here and only appears in the log text.
     */
    public void forceRefreshAD(boolean force) {
        Logger.d("ad", "forceRefreshAD(" + force + ") ignored (no ad library): " + adView.getClass().getSimpleName());
    }
}
