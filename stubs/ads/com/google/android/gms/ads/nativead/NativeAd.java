package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

/**
 * Stand-in for Google Mobile Ads' NativeAd, which no registry here serves: the assets of one
 * served ad, and its impression reported to the loader's AdListener.
 */
public final class NativeAd {
    private final String headline;
    private final String callToAction;
    private final String advertiser;
    private final String body;
    private final Image icon;
    private final MediaContent mediaContent;
    private AdListener listener;

    public NativeAd(String headline, String callToAction, String advertiser, String body,
                    Drawable icon, boolean video, AdListener listener) {
        this.headline = headline;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.body = body;
        this.icon = new Image(icon);
        this.mediaContent = new MediaContent(video);
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getBody() {
        return body;
    }

    /**
     * Never null here; the SDK returns null for an ad without an icon.
     */
    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    /** A destroyed ad reports nothing more. */
    public void destroy() {
        // Only drops the listener here; the SDK's destroy also frees the ad.
        listener = null;
    }

    void recordImpression() {
        if (listener != null) listener.onAdImpression();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static final class Image {
        private final Drawable drawable;

        private Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
