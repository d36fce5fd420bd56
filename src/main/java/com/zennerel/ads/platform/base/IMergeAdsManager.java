/*
 * Contract for an ad manager that is set up with the ad server and platform config, and then shows
 * rewarded videos that report to a callback.
 */
package com.zennerel.ads.platform.base;

import android.app.Activity;

import com.zennerel.ads.platform.callbacks.MergeRewardedVideoCallback;
import com.zennerel.ads.platform.models.MergeAdConfig;
import com.zennerel.ads.platform.models.MergeAdsPlatformInitConfig;

public interface IMergeAdsManager {

    void init(Activity activity, MergeAdsPlatformInitConfig appInfoConfig);

    void showRewardedVideoAd(Activity activity, MergeAdConfig adConfig, MergeRewardedVideoCallback mergeRewardedVideoCallback);
}
