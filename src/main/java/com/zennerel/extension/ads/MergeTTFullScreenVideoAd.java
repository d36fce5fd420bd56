/*
 * Loads and shows one full-screen video ad through the TTAdSdk SDK, and reports its lifecycle to
 * the mediation base class. loadAd reads the unit id, orientation and image size from the bundle,
 * builds an AdSlot and starts an asynchronous load. The load listener stores the returned ad and
 * attaches an interaction listener to it. showAd plays the stored ad only if one is held, and the
 * interaction listener clears it on close, so each load allows one show. Callers must call loadAd
 * and wait for the load callback before calling showAd.
 */
package com.zennerel.extension.ads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.zennerel.extension.ads.mediation.MediationFullScreenVideoAd;

public class MergeTTFullScreenVideoAd extends MediationFullScreenVideoAd {

    /**
     * Set again on each loadAd call, which replaces both the manager and the native loader built
     * from the given activity.
     */
    private TTAdManager mTTAdManager;
    private TTAdNative mTTAdNative;
    private TTFullScreenVideoAd mTtFullScreenVideoAd;

    public MergeTTFullScreenVideoAd() {}

    @Override
    public void loadAd(Activity activity, Bundle bundle) {
        // A null bundle becomes an empty one so every read below falls back to its default, such
        // as width 1080 and height 1920. An empty bundle then fails at the unit-id check.
        if (bundle == null) bundle = new Bundle();
        //1.init

        mTTAdManager = TTAdSdk.getAdManager();
        mTTAdNative = mTTAdManager.createAdNative(activity);

        String adUnitId = bundle.getString("adUnitId");
        int orientation = bundle.getInt("orientation", 0);
        int width = bundle.getInt("width", 1080);
        int height = bundle.getInt("height", 1920);

        // An empty or null unit id fails at once with code 1538 through the base load callback,
        // before any load request is made.
        if (TextUtils.isEmpty(adUnitId)) {
            log("TT fullScreenVideoAd adUnitId为空");
            super.onAdFailedToLoad(1538, "TT fullScreenVideoAd adUnitId为空");
            return;
        }
        // SDK orientation value: 1 when orientation is 0, otherwise 2
        int ttOrientation = (orientation == 0) ? 1 : 2;
        //3.adSolt
        AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(adUnitId)
                        .setExpressViewAcceptedSize(500, 500)
                        .setOrientation(ttOrientation)
                        .setImageAcceptedSize(width, height)
                        .setSupportDeepLink(true)
                        .build();

        //4.load fullScreenVideoAd
        mTTAdNative.loadFullScreenVideoAd(adSlot, new MergeTTFullScreenVideoAdLoadCallback());

    }

    @Override
    public boolean isAdLoaded() {
        // True once a non-null ad has arrived, until it is closed: a shown ad is used up.
        return (mTtFullScreenVideoAd != null);
    }

    /**
     * Shows the held ad on the given activity; the bundle is not read. With no ad held it calls
     * onError on the interaction callback and does not throw.
     */
    @Override
    public void showAd(Activity activity, Bundle bundle) {
        if (isAdLoaded()) {
            log("TT fullScreenVideoAd 穿山甲全屏广告开始展示");
            mTtFullScreenVideoAd.showFullScreenVideoAd(activity);
        } else {
            log("TT fullScreenVideoAd 穿山甲全屏广告未加载成功");
            super.onError("穿山甲全屏广告未加载成功");
        }
    }

    /**
     * Delegates to the inherited showAd(Activity), not to the bundle overload above, so the loaded
     * check there does not run on this path.
     */
    @Override
    public void showAd(Activity activity) {
        super.showAd(activity);
    }

    /**
     * Receives the asynchronous load result. Failures reach the caller as code 1539, and the SDK's
     * own code and message appear only in the message text.
     */
    class MergeTTFullScreenVideoAdLoadCallback implements TTAdNative.FullScreenVideoAdListener {

        @Override
        public void onError(int code, String message) {
            log(String.format("TT fullScreenVideoAd 加载失败，错误码：%s，%s", code, message));
            MergeTTFullScreenVideoAd.super.onAdFailedToLoad(1539, String.format("TT fullScreenVideoAd 加载失败，错误码：%s，%s", code, message));
        }

        @Override
        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
            // A null ad is treated as a load failure, so isAdLoaded never becomes true without an
            // ad to show.
            if (ttFullScreenVideoAd == null) {
                log("TT fullScreenVideoAd 加载失败，ttFullScreenVideoAd == null");
                MergeTTFullScreenVideoAd.super.onAdFailedToLoad(1539, "TT fullScreenVideoAd 加载失败，ttFullScreenVideoAd == null");
                return;
            }

            // The ad is stored and its listener attached before onAdLoaded fires, so a caller that
            // shows straight from the load callback finds the ad ready.
            mTtFullScreenVideoAd = ttFullScreenVideoAd;
            mTtFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new MergeTTFullScreenVideoAdInteractionCallback());
            MergeTTFullScreenVideoAd.super.onAdLoaded(MergeTTFullScreenVideoAd.this);
        }

        /**
         * Cache notifications are ignored; the ad counts as loaded from onFullScreenVideoAdLoad
         * onward.
         */
        @Override
        public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {

        }

        @Override
        public void onFullScreenVideoCached() {

        }
    }

    /**
     * Forwards show, click and close events to the base class. Video completion and skip are not
     * reported.
     */
    class MergeTTFullScreenVideoAdInteractionCallback implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

        @Override
        public void onAdShow() {
            MergeTTFullScreenVideoAd.super.onAdOpened();
        }

        @Override
        public void onAdVideoBarClick() {
            MergeTTFullScreenVideoAd.super.onAdClicked();
        }

        @Override
        public void onAdClose() {
            // The ad is cleared before close is reported, so isAdLoaded is already false if the
            // close handler checks readiness or starts a new load.
            mTtFullScreenVideoAd = null;
            MergeTTFullScreenVideoAd.super.onAdClosed();
        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onSkippedVideo() {

        }

    }
}
