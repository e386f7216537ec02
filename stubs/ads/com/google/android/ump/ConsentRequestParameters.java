package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters, which no registry here
 * serves: a consent update request with default parameters.
 */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        /**
         * No age or debug settings here, unlike the UMP's builder.
         */
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
