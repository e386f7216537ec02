package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the User Messaging Platform, which no registry here serves: one ConsentInformation
 * per app, and forms shown as plain dialogs that close by themselves later on the main thread, the
 * consent form with consent given.
 */
public final class UserMessagingPlatform {
    private static final Map<Context, ConsentInformation> APPS = new WeakHashMap<>();

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        return APPS.computeIfAbsent(context.getApplicationContext(), app -> new ConsentInformation());
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consent = getConsentInformation(activity);
        // In this stub a form is shown whenever consent is missing and closes by itself with
        // consent given. The UMP shows a form only when one is required and waits for the user.
        if (consent.consentGiven) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
        } else {
            show(activity, "Consent form", () -> {
                consent.consentGiven = true;
                listener.onConsentFormDismissed(null);
            });
        }
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        show(activity, "Privacy options form", () -> listener.onConsentFormDismissed(null));
    }

    private static void show(Activity activity, String title, Runnable onClosed) {
        AlertDialog form = new AlertDialog.Builder(activity).setMessage(title).create();
        form.show();
        new Handler(Looper.getMainLooper()).post(() -> {
            form.dismiss();
            onClosed.run();
        });
    }
}
