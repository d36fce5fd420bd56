/*
 * Receives a splash ad's open, click and close events; MediationSplashAd forwards them here.
 */
package com.zennerel.extension.ads.mediation.callbacks;

public interface MediationSplashAdInteractionCallback {

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();
}
