package com.zennerel.ads.platform.callbacks;

import android.view.View;

public interface MergeBannerAdCallback {

    /**
     * @param bannerView the banner, for the caller to place
     */
    void onAdLoaded(View bannerView);

    void onAdFailedToLoad(int errorCode, String errorMessage);

    void onAdClosed();
}
