package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' MediaContent, which no registry here serves: whether an ad holds
 * video.
 */
public final class MediaContent {
    private final boolean video;

    public MediaContent(boolean video) {
        this.video = video;
    }

    public boolean hasVideoContent() {
        return video;
    }
}
