/*
 * Shows at most one native ad card inside the given LinearLayout for the "science" or "journal"
 * placement, and only after consent has been settled; each change is reported through EventSink.
 * updateEligibility marks a placement eligible and calls drive. drive moves through the consent
 * info update, the consent form, Mobile Ads SDK initialization and finally loadNative, and each
 * async callback calls drive again on the main thread. invalidate bumps a generation counter on a
 * placement change, pause, privacy options or destroy, so callbacks from earlier requests are
 * dropped. All state changes go through onMain, and publishStateNow emits "vira-ads-state" after
 * each one.
 */
package com.elrator.vira;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONObject;

public final class ViraAds {
    private final Activity activity;
    private final LinearLayout container;
    private final EventSink events;
    /**
     * Set once by destroy and never cleared; alive() reads it, so every later call and callback
     * does nothing.
     */
    private boolean destroyed;
    private boolean eligible;
    private boolean privacyOptionsPending;
    /**
     * Allows one load attempt per generation. It is set when loading begins, when the consent form
     * fails in the current generation, or when drive throws, and only invalidate clears it.
     */
    private boolean attemptStarted;
    private boolean impressionSent;
    /**
     * The consent update flags move requested, then complete, then optionally failed; only
     * showPrivacyOptions resets them after a failure, which makes the next call request a fresh
     * update.
     */
    private boolean consentUpdateRequested;
    private boolean consentUpdateComplete;
    private boolean consentUpdateFailed;
    /**
     * Not cleared by invalidate, so once a form succeeds, later drives skip straight to SDK setup
     * and loading.
     */
    private boolean consentFormComplete;
    /**
     * True while either consent form is on screen; it blocks drive, showPrivacyOptions and
     * canRequestAds.
     */
    private boolean formShowing;
    /**
     * MobileAds.initialize runs at most once per instance: sdkInitializing blocks a second call,
     * and sdkReady is never reset.
     */
    private boolean sdkInitializing;
    private boolean sdkReady;
    // Incremented on every invalidation; stale callbacks compare against it.
    private long generation;
    /**
     * Empty while not eligible, otherwise "science" or "journal".
     */
    private String placement = "";
    /**
     * Owned by this object and released only in destroyCard.
     */
    private NativeAd currentAd;
    private NativeAdView currentView;
    private ConsentInformation consent;

    public ViraAds(Activity activity, LinearLayout container, EventSink events) {
        this.activity = activity;
        this.container = container;
        this.events = events;
        container.setOrientation(LinearLayout.VERTICAL);
        // The container stays hidden until a valid ad has been placed in it.
        container.setVisibility(View.GONE);
    }

    /**
     * Calling again with the same placement while eligible keeps the shown or loading ad and only
     * nudges drive. Switching, e.g. from "science" to "journal", bumps the generation, drops the
     * card and starts a new attempt. Any other value, or canvasReady false, hides everything.
     */
    public void updateEligibility(String value, boolean canvasReady) {
        onMain(() -> {
            if (!alive()) return;
            if (canvasReady && ("science".equals(value) || "journal".equals(value))) {
                if (!eligible || !placement.equals(value)) {
                    invalidate();
                    eligible = true;
                    placement = value;
                }
                drive();
                publishStateNow();
            } else {
                invalidate();
                publishStateNow();
            }
        });
    }

    public void publishState() {
        onMain(() -> {
            if (!alive()) return;
            try {
                // Fetching consent info lets privacyRequired read a real status instead of falling
                // back to the cached preference.
                if (consent == null) consent = UserMessagingPlatform.getConsentInformation(activity);
            } catch (RuntimeException ignored) {
            }
            publishStateNow();
        });
    }

    public void showPrivacyOptions() {
        onMain(() -> {
            if (!alive() || formShowing) {
                publishStateNow();
                return;
            }
            // Invalidating clears eligibility, so after the privacy form closes, drive returns
            // early; nothing loads until updateEligibility is called again.
            invalidate();
            try {
                if (consent == null) consent = UserMessagingPlatform.getConsentInformation(activity);
                privacyOptionsPending = true;
                // After a failed update the flags are reset so the branch below issues a new
                // request.
                if (consentUpdateFailed) {
                    consentUpdateRequested = false;
                    consentUpdateComplete = false;
                    consentUpdateFailed = false;
                }
                // If no update was requested, the request's success callback shows the form
                // because the pending flag is set. If one completed, the form shows now. If one is
                // still in flight, the flag stays pending for its callback.
                if (!consentUpdateRequested) {
                    requestConsentUpdate();
                } else if (consentUpdateComplete) {
                    showUpdatedPrivacyOptions();
                }
            } catch (RuntimeException ignored) {
                // On an exception, pending is cleared so a later update callback does not open the
                // form.
                privacyOptionsPending = false;
            }
            publishStateNow();
        });
    }

    /**
     * Consumes the pending flag once, and opens the form only when the status is REQUIRED after a
     * successful update; otherwise it just publishes state.
     */
    private void showUpdatedPrivacyOptions() {
        if (!alive() || !privacyOptionsPending) return;
        privacyOptionsPending = false;
        if (consent == null || consentUpdateFailed
            || consent.getPrivacyOptionsRequirementStatus()
            != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            publishStateNow();
            return;
        }
        formShowing = true;
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> onMain(() -> {
                formShowing = false;
                if (!alive()) return;
                // An error here makes canRequestAds false, and the next drive shows the consent
                // form again.
                consentFormComplete = error == null;
                publishStateNow();
                if (error == null) drive();
            }));
        } catch (RuntimeException ignored) {
            formShowing = false;
            publishStateNow();
        }
    }

    private void requestConsentUpdate() {
        // Marked before the async call so a drive arriving before the callback does not send a
        // second request.
        consentUpdateRequested = true;
        consent.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
            () -> onMain(() -> {
                if (!alive()) return;
                consentUpdateComplete = true;
                publishStateNow();
                // A pending privacy request takes priority over continuing the ad chain.
                if (privacyOptionsPending) {
                    showUpdatedPrivacyOptions();
                } else {
                    drive();
                }
            }), error -> onMain(() -> {
                if (!alive()) return;
                consentUpdateComplete = true;
                // Complete plus failed stops drive and makes canRequestAds false until
                // showPrivacyOptions retries.
                consentUpdateFailed = true;
                privacyOptionsPending = false;
                publishStateNow();
            }));
    }

    /**
     * Unlike destroy, this leaves the object usable; a later updateEligibility call starts a new
     * attempt.
     */
    public void pause() {
        onMain(() -> {
            if (destroyed) return;
            invalidate();
            publishStateNow();
        });
    }

    public void destroy() {
        onMain(() -> {
            if (destroyed) return;
            invalidate();
            // Set after invalidate, and no state is emitted, because publishStateNow would return
            // early anyway.
            destroyed = true;
        });
    }

    /**
     * Each call advances at most one stage and returns; the consent callbacks and the SDK callback
     * call it again for the next stage.
     */
    private void drive() {
        if (!alive() || !eligible || formShowing || attemptStarted) return;
        try {
            if (consent == null) consent = UserMessagingPlatform.getConsentInformation(activity);
            if (!consentUpdateRequested) {
                requestConsentUpdate();
            } else if (consentUpdateComplete && !consentUpdateFailed) {
                if (!consentFormComplete) {
                    // Set before the async call so canRequestAds and re-entrant drives wait for
                    // the result.
                    formShowing = true;
                    // The generation is captured so that a failed form arriving after an
                    // invalidation does not block the new attempt. A completed form drives the
                    // current generation, whose drive was held back while the form showed.
                    long attempt = generation;
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> onMain(() -> {
                        formShowing = false;
                        if (!alive()) return;
                        consentFormComplete = error == null;
                        if (error != null && attempt == generation) attemptStarted = true;
                        publishStateNow();
                        if (error == null) drive();
                    }));
                } else if (canRequestAds()) {
                    if (sdkReady) {
                        loadNative();
                    } else if (!sdkInitializing) {
                        sdkInitializing = true;
                        // The configuration is applied before initialize: G-rated content only and
                        // muted app audio.
                        MobileAds.setRequestConfiguration(
                            new RequestConfiguration.Builder().setMaxAdContentRating(
                                RequestConfiguration.MAX_AD_CONTENT_RATING_G).build());
                        MobileAds.setAppMuted(true);
                        MobileAds.initialize(activity, status -> onMain(() -> {
                            sdkInitializing = false;
                            sdkReady = true;
                            // sdkReady is set even if the activity has gone, so a live instance
                            // never initializes twice.
                            if (alive()) drive();
                        }));
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Any runtime failure ends this generation's attempt until the next invalidate.
            attemptStarted = true;
            destroyCard();
            publishStateNow();
        }
    }

    private void loadNative() {
        // The guards are checked again because the SDK callback may arrive after state has
        // changed.
        if (!alive() || !eligible || !canRequestAds() || attemptStarted) return;
        attemptStarted = true;
        // Generation and placement are captured so late callbacks are dropped, and the impression
        // reports the placement that was requested.
        long requestGeneration = generation;
        String requestedPlacement = placement;
        AdLoader loader = new AdLoader.Builder(activity, BuildConfig.VIRA_NATIVE_AD_UNIT)
            .withNativeAdOptions(new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build()).build())
            .forNativeAd(ad -> onMain(() -> {
                // Video ads and ads without headline or call to action are not shown.
                if (!valid(requestGeneration)
                    || ad.getMediaContent() != null && ad.getMediaContent().hasVideoContent()
                    || ad.getHeadline() == null || ad.getCallToAction() == null) {
                    // Rejected or stale ads are destroyed right away; state is published only if
                    // the request is still current.
                    ad.destroy();
                    if (valid(requestGeneration)) publishStateNow();
                    return;
                }
                try {
                    // Clearing any previous card also resets impressionSent for the new ad.
                    destroyCard();
                    currentAd = ad;
                    currentView = createCard(ad);
                    container.addView(currentView,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    container.setVisibility(View.VISIBLE);
                    publishStateNow();
                } catch (RuntimeException ignored) {
                    destroyCard();
                    publishStateNow();
                }
            }))
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    onMain(() -> {
                        // attemptStarted stays true, so a failed load is not retried in this
                        // generation.
                        if (!valid(requestGeneration)) return;
                        destroyCard();
                        publishStateNow();
                    });
                }

                @Override
                public void onAdImpression() {
                    onMain(() -> {
                        // At most one impression event per card, and only while the card is still
                        // current.
                        if (!valid(requestGeneration) || currentAd == null || impressionSent) return;
                        impressionSent = true;
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("placement", requestedPlacement);
                            emit("vira-ad-impression", payload);
                        } catch (Exception ignored) {
                        }
                    });
                }
            }).build();
        Bundle extras = new Bundle();
        // npa=1 requests non-personalized ads.
        extras.putInt("npa", 1);
        loader.loadAd(new AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    /**
     * Headline and call to action are non-null here because the load callback filters out ads
     * without them; advertiser, icon and body views are added and registered only when the ad has
     * them.
     */
    private NativeAdView createCard(NativeAd ad) {
        NativeAdView view = new NativeAdView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(7), dp(12), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(12, 32, 47));
        bg.setStroke(dp(1), Color.rgb(42, 77, 96));
        content.setBackground(bg);
        view.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The end padding keeps the label row clear of the top-right corner where the loader
        // places AdChoices.
        top.setPadding(0, 0, dp(28), dp(4));
        // The label depends on VIRA_ADS_PRODUCTION, the same flag reported as testMode.
        TextView adLabel = text(BuildConfig.VIRA_ADS_PRODUCTION ? "Реклама" : "Тестовая реклама",
            11, Color.rgb(160, 202, 225));
        adLabel.setMinHeight(dp(16));
        top.addView(adLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        if (ad.getAdvertiser() != null) {
            TextView advertiser = text(ad.getAdvertiser(), 11, Color.rgb(187, 204, 216));
            advertiser.setPadding(dp(8), 0, 0, 0);
            top.addView(advertiser,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            view.setAdvertiserView(advertiser);
        }
        content.addView(top);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (ad.getIcon() != null && ad.getIcon().getDrawable() != null) {
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(ad.getIcon().getDrawable());
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
            params.setMarginEnd(dp(8));
            row.addView(icon, params);
            view.setIconView(icon);
        }

        TextView headline = text(ad.getHeadline(), 14, Color.WHITE);
        headline.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Weight 1 lets the headline take the width left between the optional 40dp icon and the
        // 88dp button.
        row.addView(headline,
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        view.setHeadlineView(headline);

        TextView cta = text(ad.getCallToAction(), 12, Color.rgb(3, 24, 39));
        cta.setGravity(Gravity.CENTER);
        cta.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        cta.setPadding(dp(8), dp(8), dp(8), dp(8));
        cta.setMinHeight(dp(40));
        GradientDrawable button = new GradientDrawable();
        button.setCornerRadius(dp(8));
        button.setColor(Color.rgb(128, 203, 253));
        cta.setBackground(button);
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(dp(88),
            ViewGroup.LayoutParams.WRAP_CONTENT);
        ctaParams.setMarginStart(dp(8));
        row.addView(cta, ctaParams);
        view.setCallToActionView(cta);
        content.addView(row);

        if (ad.getBody() != null && !ad.getBody().isEmpty()) {
            TextView body = text(ad.getBody(), 12, Color.rgb(187, 204, 216));
            body.setPadding(0, dp(4), 0, 0);
            content.addView(body);
            view.setBodyView(body);
        }
        // Bound last, after every asset view has been registered on the NativeAdView.
        view.setNativeAd(ad);
        return view;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Every consent stage must have succeeded and no form may be showing; the platform's own
     * canRequestAds has the final say.
     */
    private boolean canRequestAds() {
        return consent != null && consentUpdateComplete && !consentUpdateFailed
            && consentFormComplete && !formShowing && consent.canRequestAds();
    }

    /**
     * The status is cached only after a successful update, so an unknown status reuses the last
     * good value, or false if none is stored.
     */
    private boolean privacyRequired() {
        SharedPreferences preferences = activity.getSharedPreferences("vira.ads.preferences",
            Context.MODE_PRIVATE);
        ConsentInformation.PrivacyOptionsRequirementStatus status = consent == null
            ? ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN
            : consent.getPrivacyOptionsRequirementStatus();
        // Falls back to the last known value while the status is unknown.
        if (status == ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN) {
            return preferences.getBoolean("privacy_required", false);
        }
        boolean required = status == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        if (consentUpdateComplete && !consentUpdateFailed) {
            preferences.edit().putBoolean("privacy_required", required).apply();
        }
        return required;
    }

    private void publishStateNow() {
        if (!alive()) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("privacyRequired", privacyRequired());
            payload.put("canRequestAds", canRequestAds());
            // Visible only when an ad is held and the container is actually shown.
            payload.put("visible", currentAd != null && container.getVisibility() == View.VISIBLE);
            payload.put("testMode", !BuildConfig.VIRA_ADS_PRODUCTION);
            emit("vira-ads-state", payload);
        } catch (Exception ignored) {
        }
    }

    private void invalidate() {
        // Callbacks that captured the old value fail valid(); consent and SDK state are kept
        // across invalidations.
        generation += 1;
        eligible = false;
        privacyOptionsPending = false;
        placement = "";
        attemptStarted = false;
        destroyCard();
    }

    private void destroyCard() {
        // Hide and detach before destroying, so a destroyed view is never left on screen.
        container.setVisibility(View.GONE);
        container.removeAllViews();
        if (currentView != null) {
            currentView.destroy();
            currentView = null;
        }
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        impressionSent = false;
    }

    /**
     * Example: a request made at generation 3 sees generation 4 after pause and is ignored.
     */
    private boolean valid(long requestGeneration) {
        return alive() && eligible && generation == requestGeneration && canRequestAds();
    }

    private boolean alive() {
        // Also false once the activity is finishing or destroyed, so callbacks after teardown are
        // dropped.
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private int dp(int value) {
        // With density 2.75, dp(7) is round(19.25) = 19 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void emit(String event, JSONObject payload) {
        try {
            // Sink exceptions are swallowed so reporting never breaks the ad flow.
            events.emit(event, payload);
        } catch (RuntimeException ignored) {
        }
    }

    private void onMain(Runnable action) {
        // On the main thread the action runs at once, so state changes from main-thread callers
        // are applied before the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Receives "vira-ads-state" and "vira-ad-impression" events with JSON payloads.
     */
    public interface EventSink {
        void emit(String event, JSONObject payload);
    }
}
