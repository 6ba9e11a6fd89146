// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest); ads are not rebuilt here.
package com.google.android.gms.ads;

/**
 * An empty ad request.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
