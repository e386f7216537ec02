package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads' MobileAds, which no registry here serves: it takes the request
 * configuration and muting, which its silent test ad does not need, and completes initialisation
 * later on the main thread.
 */
public final class MobileAds {
    private MobileAds() {
    }

    /**
     * This and setAppMuted are ignored here; the SDK applies both to later ads.
     */
    public static void setRequestConfiguration(RequestConfiguration value) {
    }

    public static void setAppMuted(boolean muted) {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(
            () -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
