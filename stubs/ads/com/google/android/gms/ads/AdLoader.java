package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Stand-in for Google Mobile Ads' AdLoader, which no registry here serves: each load serves one
 * test native ad later on the main thread. Only a test's own call to serveNext or failNext changes
 * what the next load serves.
 */
public final class AdLoader {
    private static final String HEADLINE = "Test native ad";
    private static final String CALL_TO_ACTION = "Install";
    private static String nextHeadline = HEADLINE;
    private static String nextCallToAction = CALL_TO_ACTION;
    private static boolean nextVideo;
    private static boolean nextFails;
    private final NativeAd.OnNativeAdLoadedListener onLoaded;
    private final AdListener listener;

    private AdLoader(Builder builder) {
        onLoaded = builder.onLoaded;
        listener = builder.listener;
    }

    /** For tests: the next load serves an ad with these assets, then loads serve the test ad again. */
    public static void serveNext(String headline, String callToAction, boolean video) {
        nextHeadline = headline;
        nextCallToAction = callToAction;
        nextVideo = video;
    }

    /** For tests: the next load fails. */
    public static void failNext() {
        nextFails = true;
    }

    /**
     * In this stub the request is ignored and fixed assets are served on the next main-loop task.
     * The SDK's loadAd fetches an ad for the builder's unit id over the network.
     */
    public void loadAd(AdRequest request) {
        boolean fails = nextFails;
        NativeAd ad = new NativeAd(nextHeadline, nextCallToAction, "Google",
            "A test ad of the ad SDK stand-in.", new ColorDrawable(Color.rgb(251, 188, 4)), nextVideo, listener);
        serveNext(HEADLINE, CALL_TO_ACTION, false);
        nextFails = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fails) {
                listener.onAdFailedToLoad(new LoadAdError());
            } else {
                onLoaded.onNativeAdLoaded(ad);
            }
        });
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener listener = new AdListener() {};

        public Builder(Context context, String adUnitId) {
        }

        /**
         * Options are dropped in this stub, unlike the SDK, which applies them to the loaded ad.
         */
        public Builder withNativeAdOptions(NativeAdOptions value) {
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener value) {
            onLoaded = value;
            return this;
        }

        public Builder withAdListener(AdListener value) {
            listener = value;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
