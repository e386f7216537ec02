package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' NativeAdView, which no registry here serves: a FrameLayout that
 * keeps the asset views it is given and reports one impression, later on the main thread, for the
 * ad set on it.
 */
public final class NativeAdView extends FrameLayout {
    private View headlineView;
    private View callToActionView;
    private View advertiserView;
    private View bodyView;
    private View iconView;
    private NativeAd ad;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setNativeAd(NativeAd value) {
        ad = value;
        new Handler(Looper.getMainLooper()).post(value::recordImpression);
    }

    public void destroy() {
        ad = null;
        headlineView = callToActionView = advertiserView = bodyView = iconView = null;
    }
}
