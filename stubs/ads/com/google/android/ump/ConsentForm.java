/*
 * No show method here, unlike the UMP's ConsentForm.
 */
package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentForm, which no registry here serves: only its
 * dismissal listener.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
