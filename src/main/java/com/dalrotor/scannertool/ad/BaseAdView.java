/*
 * Stand-in for the ad library's ad view: what a screen tells the ad loader (where the ad goes,
 * layouts, paddings) and the callbacks a screen overrides. Ads are not rebuilt in this project,
 * so AdLoader never calls the callbacks.
 */
package com.dalrotor.scannertool.ad;

import android.view.View;

public class BaseAdView {

    /**
     * Protected so subclasses can reach the host view; getAdmobWidth reads its resources, so it
     * must not be null.
     */
    protected final View adLayout;

    /**
     * adLayout is the view the ad would be placed in; the ids, source and flag are the ad
     * library's and are not used by this stand-in.
     */
    public BaseAdView(View adLayout, String placementId, String placementIdFb, int adSource, String adPlaceName, boolean load) {
        this.adLayout = adLayout;
    }

    /** The "refresh" button of a shown ad was clicked. */
    public void onRefreshClicked() {
    }

    /** An ad was shown. */
    public void onAdShow() {
    }

    /** A shown ad was clicked. */
    public void onAdClicked(boolean clicked) {
    }

    /** Width of an AdMob ad in pixels: the screen width. */
    public int getAdmobWidth() {
        // Read from the display metrics, so it is the full screen width (1080 on a 1080-pixel-wide
        // screen), whatever the layout's own width and whatever the padding and margin getters
        // below return.
        return adLayout.getResources().getDisplayMetrics().widthPixels;
    }

    public int getMediaViewPaddingLeft() {
        // This and the other padding and margin getters all return 0; a screen overrides only the
        // ones its layout needs.
        return 0;
    }

    public int getMediaViewPaddingRight() {
        return 0;
    }

    public int getAdViewMarginLeft() {
        return 0;
    }

    public int getAdViewMarginRight() {
        return 0;
    }

    public int getAdViewPaddingLeft() {
        return 0;
    }

    public int getAdViewPaddingRight() {
        return 0;
    }

    /** Layout of a Facebook ad; 0 = none. */
    public int getFbViewRes() {
        return 0;
    }

    /** Layout of an AdMob native ad (app-install or content); 0 = none. */
    public int getAdmobViewRes(int adType, boolean isAppInstall) {
        // Returns 0 whatever adType and isAppInstall are; a subclass chooses the layout for each
        // type.
        return 0;
    }
}
