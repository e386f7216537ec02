package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus, which no registry here serves: what
 * initialisation completes with.
 */
public interface InitializationStatus {
}
