/*
 * Receives rewarded video events; MediationRewardedVideoAd forwards open, click, close, reward and
 * error here.
 */
package com.zennerel.extension.ads.mediation.callbacks;

public interface MediationRewardedVideoAdInteractionCallback {

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onRewarded();

    void onError(String errorMessage);
}
