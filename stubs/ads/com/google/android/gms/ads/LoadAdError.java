package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError, which no registry here serves: why a load failed.
 */
public final class LoadAdError {
    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
