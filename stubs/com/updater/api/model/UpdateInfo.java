// Stand-in for the updater SDK's model (com.updater.api.model.UpdateInfo), which is not available here.
package com.updater.api.model;

/**
 * A found update: where to get it, and whether that is a Google Play link.
 */
public class UpdateInfo {
    private final String url;
    private final boolean googlePlay;

    public UpdateInfo(String url, boolean googlePlay) {
        this.url = url;
        this.googlePlay = googlePlay;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGooglePlay() {
        return googlePlay;
    }
}
