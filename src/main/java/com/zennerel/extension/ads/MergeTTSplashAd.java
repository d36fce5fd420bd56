/*
 * Loads a TT SDK express ad for a splash slot and reports the outcome through the splash base
 * class callbacks. loadAd checks the bundle's adUnitId, builds an AdSlot and asks the SDK for an
 * express ad. MergeTTSplashAdLoadCallback then either reports 1539 with the SDK's own code and
 * message, or keeps the ad, attaches the interaction listener and reports the load. showAd lays
 * the kept ad's view over the activity content, and the listener forwards show, click and dismiss
 * to the base.
 */
package com.zennerel.extension.ads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTExpressAd;
import com.zennerel.extension.ads.mediation.MediationSplashAd;

/**
 * Adapts the TT SDK express ad to the splash base class: shown over the whole activity given to
 * showAd.
 */
public class MergeTTSplashAd extends MediationSplashAd {

    /**
     * Set only in onExpressAdLoad, and nothing in this class sets it back to null. It is both the
     * loaded state that isAdLoaded reads and the view that showAd adds.
     */
    private TTExpressAd mTTExpressAd;

    public MergeTTSplashAd() {}

    @Override
    public void loadAd(Activity activity, Bundle bundle) {
        super.loadAd(activity, bundle);

        String adUnitId = bundle.getString("adUnitId");
        // A null or empty adUnitId reports 1538 and returns before any request.
        if (TextUtils.isEmpty(adUnitId)) {
            log("TT splashAd adUnitId为空");
            super.onAdFailedToLoad(1538, "TT splashAd adUnitId为空");
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setSupportDeepLink(true)
                .build();

        // The result arrives later on MergeTTSplashAdLoadCallback; on this path loadAd itself
        // reports nothing.
        TTAdSdk.getAdManager().createAdNative(activity).loadExpressAd(adSlot, new MergeTTSplashAdLoadCallback());
    }

    @Override
    public boolean isAdLoaded() {
        return (mTTExpressAd != null);
    }

    @Override
    public void showAd(Activity activity, Bundle bundle) {
        // The base call clears hasClickInvoked, so a click in this show is reported even if an
        // earlier show already reported one.
        super.showAd(activity, bundle);
        if (isAdLoaded()) {
            log("TT splashAd 穿山甲开屏广告开始展示");
            activity.addContentView(mTTExpressAd.getExpressAdView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // A show before a successful load gives no callback at all, only this log line.
            log("TT splashAd 穿山甲开屏广告未加载成功");
        }
    }

    class MergeTTSplashAdLoadCallback implements TTAdNative.ExpressAdListener {

        @Override
        public void onError(int code, String message) {
            log(String.format("TT splashAd 加载失败，错误码：%s，%s", code, message));
            MergeTTSplashAd.super.onAdFailedToLoad(1539, String.format("TT splashAd 加载失败，错误码：%s，%s", code, message));
        }

        @Override
        public void onExpressAdLoad(TTExpressAd ttExpressAd) {
            mTTExpressAd = ttExpressAd;
            // The listener is attached before the load is reported, so it is already in place for
            // any show that follows.
            mTTExpressAd.setExpressInteractionListener(new MergeTTSplashAdInteractionCallback());
            MergeTTSplashAd.super.onAdLoaded(MergeTTSplashAd.this);
        }
    }

    /**
     * Maps SDK show, click and dismiss to onAdOpened, onAdClicked and onAdClosed.
     */
    class MergeTTSplashAdInteractionCallback implements TTExpressAd.ExpressAdInteractionListener {

        @Override
        public void onAdShow() {
            MergeTTSplashAd.super.onAdOpened();
        }

        @Override
        public void onAdClicked() {
            MergeTTSplashAd.super.onAdClicked();
        }

        @Override
        public void onAdDismiss() {
            MergeTTSplashAd.super.onAdClosed();
        }
    }
}
