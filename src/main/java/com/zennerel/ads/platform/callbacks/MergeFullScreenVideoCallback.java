package com.zennerel.ads.platform.callbacks;

public interface MergeFullScreenVideoCallback {

    void onAdFailedToLoad(int errorCode, String errorMessage);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    /**
     * A show that could not happen, such as a show with no ad loaded yet
     */
    void onError(int errorCode, String errorMessage);
}
