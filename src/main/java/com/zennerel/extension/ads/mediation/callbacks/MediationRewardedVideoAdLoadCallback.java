/*
 * Receives a rewarded video load result: the loaded adapter, or an error code and message.
 */
package com.zennerel.extension.ads.mediation.callbacks;

import com.zennerel.extension.ads.mediation.MediationRewardedVideoAd;

public interface MediationRewardedVideoAdLoadCallback {

    void onAdLoaded(MediationRewardedVideoAd mediationAd);

    void onAdFailedToLoad(int errorCode, String errorMessage);
}
