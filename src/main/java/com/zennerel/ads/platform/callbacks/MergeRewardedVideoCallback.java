package com.zennerel.ads.platform.callbacks;

import com.zennerel.ads.platform.models.MergeAdBean;

import java.util.List;

public interface MergeRewardedVideoCallback {

    /**
     * @param adListId      the ad list of the request
     * @param adStatusList  the load status of every ad tried
     */
    void onAdLoaded(String adListId, List<MergeAdBean> adStatusList);

    void onAdFailedToLoad(String adListId, List<MergeAdBean> adStatusList, int errorCode, String errorMessage);

    void onAdOpened(MergeAdBean adBean);

    void onAdClicked(MergeAdBean adBean);

    void onAdRewarded(MergeAdBean adBean);

    void onAdClosed(MergeAdBean adBean);

    void onError(MergeAdBean adBean, int errorCode, String errorMessage);
}
