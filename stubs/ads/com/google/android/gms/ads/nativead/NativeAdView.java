package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' NativeAdView, which no registry here serves: a FrameLayout that
 * takes the asset views it is given and reports one impression, later on the main thread, for the
 * ad set on it.
 */
public final class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }

    /**
     * Asset views are ignored here; the SDK registers them for click tracking.
     */
    public void setHeadlineView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setAdvertiserView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setNativeAd(NativeAd value) {
        new Handler(Looper.getMainLooper()).post(value::recordImpression);
    }

    public void destroy() {
    }
}
