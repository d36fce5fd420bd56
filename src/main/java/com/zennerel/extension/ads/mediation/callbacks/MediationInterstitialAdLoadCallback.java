/*
 * Receives an interstitial load result: the loaded adapter, or an error code and message.
 */
package com.zennerel.extension.ads.mediation.callbacks;

import com.zennerel.extension.ads.mediation.MediationInterstitialAd;

public interface MediationInterstitialAdLoadCallback {

    void onAdLoaded(MediationInterstitialAd mediationAd);

    void onAdFailedToLoad(int errorCode, String errorMessage);
}
