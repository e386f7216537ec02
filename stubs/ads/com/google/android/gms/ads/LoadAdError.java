package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError, which no registry here serves: a failed load.
 */
public final class LoadAdError {
    /**
     * Holds no code or message, unlike the SDK's LoadAdError.
     */
    LoadAdError() {
    }
}
