package com.zennerel.ads.platform.callbacks;

import android.view.View;

public interface MergeNativeAdCallback {

    /**
     * @param nativeAdView the native ad, for the caller to place
     */
    void onAdLoaded(View nativeAdView);

    void onAdFailedToLoad(int errorCode, String errorMessage);
}
