package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' RequestConfiguration, which no registry here serves: the maximum
 * ad content rating.
 */
public final class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";
    private final String maxAdContentRating;

    private RequestConfiguration(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public static final class Builder {
        private String maxAdContentRating = "";

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(maxAdContentRating);
        }
    }
}
