package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter of Google Mobile Ads, which no registry here serves:
 * only the class that network extras are keyed by.
 */
public final class AdMobAdapter {
}
