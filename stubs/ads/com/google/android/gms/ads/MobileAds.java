package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads' MobileAds, which no registry here serves: it keeps the request
 * configuration and muting, and completes initialisation later on the main thread.
 */
public final class MobileAds {
    private static RequestConfiguration configuration;
    private static boolean appMuted;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration value) {
        configuration = value;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(
            () -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
