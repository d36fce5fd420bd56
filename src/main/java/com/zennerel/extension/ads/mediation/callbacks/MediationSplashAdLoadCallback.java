/*
 * Receives a splash load result from MediationSplashAd: the loaded adapter, or an error code and
 * message.
 */
package com.zennerel.extension.ads.mediation.callbacks;

import com.zennerel.extension.ads.mediation.MediationSplashAd;

public interface MediationSplashAdLoadCallback {

    void onAdLoaded(MediationSplashAd mediationAd);

    void onAdFailedToLoad(int errorCode, String errorMessage);
}
