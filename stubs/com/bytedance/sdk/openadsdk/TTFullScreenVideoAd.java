/*
 * Stand-in for the TT ad SDK's full-screen video ad (see TTAdSdk): shown as a placeholder over
 * the activity.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import standin.PlaceholderAd;

public class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private final String codeId;
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        PlaceholderAd.show(activity, codeId, () -> listener.onAdVideoBarClick(), () -> listener.onAdClose());
        listener.onAdShow();
    }
}
