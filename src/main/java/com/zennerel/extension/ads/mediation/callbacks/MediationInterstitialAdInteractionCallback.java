/*
 * Receives an interstitial ad's open, click and close events, with no arguments.
 */
package com.zennerel.extension.ads.mediation.callbacks;

public interface MediationInterstitialAdInteractionCallback {

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();
}
