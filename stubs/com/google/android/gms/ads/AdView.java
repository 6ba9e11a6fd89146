// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView); ads are not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty banner slot: loadAd does nothing, so the view stays empty.
 */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Google Mobile Ads would fetch and show a banner here.
     */
    public void loadAd(AdRequest request) {
    }
}
