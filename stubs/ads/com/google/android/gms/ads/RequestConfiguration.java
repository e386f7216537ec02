package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' RequestConfiguration, which no registry here serves: the maximum
 * ad content rating, which the stand-in's one test ad meets whatever it is.
 */
public final class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    private RequestConfiguration() {
    }

    public static final class Builder {
        /**
         * Ignored here; the SDK limits ad content to this rating.
         */
        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
