/*
 * Stand-in for the TT ad SDK's rewarded video ad (see TTAdSdk): shown as a placeholder over the
 * activity; closing it verifies the reward first.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import standin.PlaceholderAd;

public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    private final String codeId;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        // This stub rewards only on close, through onRewardVerify, and never calls onVideoComplete
        // or onRewardArrived, which the SDK sends during playback.
        PlaceholderAd.show(activity, codeId, () -> listener.onAdVideoBarClick(), () -> {
            listener.onRewardVerify(true, 1, codeId, 0, null);
            listener.onAdClose();
        });
        listener.onAdShow();
    }
}
