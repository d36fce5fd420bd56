/*
 * Loads and shows one rewarded video ad through the TTAdSdk SDK. It passes load results, show,
 * click, close, playback errors and reward verification to the mediation base class. loadAd runs
 * the inherited loadAd, checks the unit id from the bundle, builds an AdSlot and starts an
 * asynchronous load, and its listener stores the ad and attaches the interaction listener. showAd
 * runs the inherited showAd and then plays the stored ad if one is held. The ad is cleared on
 * close, so a new loadAd is needed before each show.
 */
package com.zennerel.extension.ads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.zennerel.extension.ads.mediation.MediationRewardedVideoAd;

public class MergeTTRewardedVideoAd extends MediationRewardedVideoAd {

    private TTRewardVideoAd mTTRewardVideoAd;

    /**
     * Unit id of the latest loadAd call, used only in log lines. It is set before the empty check,
     * so a call that fails that check still overwrites it.
     */
    String adCodeSite = "";

    public MergeTTRewardedVideoAd() {

    }

    @Override
    public void loadAd(Activity activity, Bundle bundle) {
        // The bundle must be non-null: unlike the full-screen loader, this method reads it
        // directly with no replacement.
        super.loadAd(activity, bundle);

        //广告位id
        String adUnitId = bundle.getString("adUnitId");
        adCodeSite = adUnitId;
        int orientation = bundle.getInt("orientation", 0);
        int width = bundle.getInt("width", 1080);
        int height = bundle.getInt("height", 1920);
        String productName = bundle.getString("productName", "coin");
        int productCount = bundle.getInt("rewardAmount", 1);

        // An empty or null unit id fails with code 1538 and no SDK request.
        if (TextUtils.isEmpty(adUnitId)) {
            log("TT rewardedVideo adUnitId 为空");
            super.onAdFailedToLoad(1538, "TT rewardedVideo adUnitId 为空");
            return;
        }

        // SDK orientation value: 1 when orientation is 0, otherwise 2
        int ttOrientation = (orientation == 0) ? 1 : 2;

        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        // The loader is built from the application context rather than the activity, and is kept
        // only as a local for this one request.
        TTAdNative ttAdNative = ttAdManager.createAdNative(activity.getApplicationContext());

        AdSlot rewardAdSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500, 500)
                .setImageAcceptedSize(width, height)
                .setOrientation(ttOrientation)
                .build();

        // Each call starts a new request with a new listener, and the ad that arrives last
        // replaces any ad still held.
        ttAdNative.loadRewardVideoAd(rewardAdSlot, new MergeTTRewardVideoAdListener());

    }

    @Override
    public void showAd(Activity activity, Bundle bundle) {
        // The inherited showAd runs before the loaded check, so it also runs when no ad is held
        // and onError follows.
        super.showAd(activity, bundle);

        if (isAdLoaded()) {
            log("TT rewardedVideo 穿山甲激励视频开始展示");
            mTTRewardVideoAd.showRewardVideoAd(activity);
        } else {
            log("TT rewardedVideo 穿山甲激励视频展示失败");
            super.onError("穿山甲激励视频展示失败");
        }

    }

    @Override
    public boolean isAdLoaded() {
        // True once a non-null ad has arrived, until it is closed: a shown ad is used up.
        return (mTTRewardVideoAd != null);
    }

    /**
     * On load failure the caller gets code 1539, while the log line also records the SDK code and
     * the unit id.
     */
    class MergeTTRewardVideoAdListener implements TTAdNative.RewardVideoAdListener {

        @Override
        public void onError(int code, String message) {
            log(String.format("TT rewardedVideoAd 加载失败，错误码：%s，%s # codeSite = %s", code, message, adCodeSite));
            MergeTTRewardedVideoAd.super.onAdFailedToLoad(1539, String.format("TT rewardedVideoAd 加载失败，错误码：%s，%s", code, message));
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
            // A null ad counts as a failure, so isAdLoaded stays false.
            if (ttRewardVideoAd == null) {
                log("TT rewardedVideoAd 加载失败，ttRewardVideoAd == null # codeSite = " + adCodeSite);
                MergeTTRewardedVideoAd.super.onAdFailedToLoad(1539, "TT rewardedVideoAd 加载失败，ttRewardVideoAd == null");
                return;
            }
            log("TT rewardedVideoAd 加载成功 # codeSite = " + adCodeSite);
            // The ad is stored and its listener attached before onAdLoaded, so the caller can show
            // it from inside the load callback.
            mTTRewardVideoAd = ttRewardVideoAd;
            mTTRewardVideoAd.setRewardAdInteractionListener(new MergeTTRewardAdInteractionListener());
            MergeTTRewardedVideoAd.super.onAdLoaded(MergeTTRewardedVideoAd.this);
        }

        @Override
        public void onRewardVideoCached() {
        }

        /**
         * Only the variant that receives the ad writes a log line, and neither variant changes
         * state.
         */
        @Override
        public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
            log("TT onRewardVideoCached 缓存成功, with ttRewardVideoAd # codeSite = " + adCodeSite);
        }
    }

    /**
     * Maps playback events onto the base class. Completion, skip and onRewardArrived are ignored.
     */
    class MergeTTRewardAdInteractionListener implements TTRewardVideoAd.RewardAdInteractionListener{

        @Override
        public void onAdShow() {
            MergeTTRewardedVideoAd.super.onAdOpened();
            log("TT onAdShow , ttCodeSite = " + adCodeSite);
        }

        @Override
        public void onAdVideoBarClick() {
            log("TT onAdVideoBarClick");
            MergeTTRewardedVideoAd.super.onAdClicked();
        }

        @Override
        public void onAdClose() {
            log("TT onAdClose");
            // The ad is cleared before close is reported, so a reload or a readiness check made
            // from the close handler sees no ad.
            mTTRewardVideoAd = null;
            MergeTTRewardedVideoAd.super.onAdClosed();
        }

        @Override
        public void onVideoComplete() {

        }

        /**
         * Playback errors go to the interaction callback's onError. The ad is not cleared, so
         * isAdLoaded stays true until close.
         */
        @Override
        public void onVideoError() {
            log("TT rewardedVideoAd 视频出错 # codeSite = " + adCodeSite);
            MergeTTRewardedVideoAd.super.onError("TT rewardedVideoAd 视频出错");
        }

        /**
         * onRewarded fires on every call, whatever rewardVerify, rewardAmount, rewardName or
         * errorCode hold.
         */
        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            log("TT onRewardVerify");
            MergeTTRewardedVideoAd.super.onRewarded();
        }

        /**
         * Ignored, so the reward reaches the caller only through onRewardVerify.
         */
        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {

        }

        @Override
        public void onSkippedVideo() {

        }
    }
}
