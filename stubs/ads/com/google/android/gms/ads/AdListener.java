/*
 * Only two callbacks exist in this stub; the SDK's AdListener also has onAdLoaded, onAdClicked,
 * onAdOpened and onAdClosed.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener, which no registry here serves: the load failure and
 * impression callbacks that AdLoader reports.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }
}
