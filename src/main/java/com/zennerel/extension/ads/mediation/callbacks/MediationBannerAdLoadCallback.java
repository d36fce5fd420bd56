/*
 * Receives a banner load result: the loaded adapter, or an error code and message.
 */
package com.zennerel.extension.ads.mediation.callbacks;

import com.zennerel.extension.ads.mediation.MediationBannerAd;

public interface MediationBannerAdLoadCallback {

    void onAdLoaded(MediationBannerAd mediationAd);

    void onAdFailedToLoad(int errorCode, String errorMessage);
}
