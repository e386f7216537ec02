package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' VideoOptions, which no registry here serves: whether video starts
 * muted, which the stand-in's test ad, never a video unless a test asks, does not use.
 */
public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        /**
         * Ignored here, unlike the SDK, which starts video muted or not by this setting.
         */
        public Builder setStartMuted(boolean muted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
