/*
 * Receives a full-screen video load result: the loaded adapter, or an error code and message.
 */
package com.zennerel.extension.ads.mediation.callbacks;

import com.zennerel.extension.ads.mediation.MediationFullScreenVideoAd;

public interface MediationFullScreenVideoAdLoadCallback {

    void onAdLoaded(MediationFullScreenVideoAd mediationAd);

    void onAdFailedToLoad(int errorCode, String errorMessage);
}
