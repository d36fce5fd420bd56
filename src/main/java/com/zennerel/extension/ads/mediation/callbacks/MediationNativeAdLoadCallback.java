/*
 * Receives a native ad load result: the loaded adapter, or an error code and message.
 */
package com.zennerel.extension.ads.mediation.callbacks;

import com.zennerel.extension.ads.mediation.MediationNativeAd;

public interface MediationNativeAdLoadCallback {

    void onAdLoaded(MediationNativeAd mediationAd);

    void onAdFailedToLoad(int errorCode, String errorMessage);
}
