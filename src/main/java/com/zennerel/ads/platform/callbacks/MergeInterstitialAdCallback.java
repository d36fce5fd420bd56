/*
 * Interstitial events: a coded load failure plus open, click and close.
 */
package com.zennerel.ads.platform.callbacks;

public interface MergeInterstitialAdCallback {

    void onAdFailedToLoad(int errorCode, String errorMessage);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();
}
