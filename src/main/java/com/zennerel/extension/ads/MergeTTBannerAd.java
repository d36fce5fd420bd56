package com.zennerel.extension.ads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTExpressAd;
import com.zennerel.extension.ads.mediation.MediationBannerAd;

/**
 * Adapts the TT SDK express ad to the banner base class. The banner view, of the bundle's width and
 * height, goes to the caller through getBannerView.
 */
public class MergeTTBannerAd extends MediationBannerAd {

    private TTExpressAd mTTExpressAd;

    public MergeTTBannerAd() {}

    @Override
    public void loadAd(Activity activity, Bundle bundle) {
        super.loadAd(activity, bundle);

        String adUnitId = bundle.getString("adUnitId");
        int width = bundle.getInt("width", 600);
        int height = bundle.getInt("height", 90);

        // A null or empty adUnitId reports 1538 and returns before any request.
        if (TextUtils.isEmpty(adUnitId)) {
            log("TT bannerAd adUnitId为空");
            super.onAdFailedToLoad(1538, "TT bannerAd adUnitId为空");
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setExpressViewAcceptedSize(width, height)
                .setSupportDeepLink(true)
                .build();

        TTAdSdk.getAdManager().createAdNative(activity).loadExpressAd(adSlot, new MergeTTBannerAdLoadCallback());
    }

    @Override
    public boolean isAdLoaded() {
        return (mTTExpressAd != null);
    }

    @Override
    public void destroy(Activity activity) {
        if (mTTExpressAd != null) {
            mTTExpressAd.destroy();
            mTTExpressAd = null;
        }
    }

    class MergeTTBannerAdLoadCallback implements TTAdNative.ExpressAdListener {

        @Override
        public void onError(int code, String message) {
            log(String.format("TT bannerAd 加载失败，错误码：%s，%s", code, message));
            MergeTTBannerAd.super.onAdFailedToLoad(1539, String.format("TT bannerAd 加载失败，错误码：%s，%s", code, message));
        }

        @Override
        public void onExpressAdLoad(TTExpressAd ttExpressAd) {
            // The ad and its view are stored before onAdLoaded, so the view is there when the
            // caller reacts.
            mTTExpressAd = ttExpressAd;
            mTTExpressAd.setExpressInteractionListener(new MergeTTBannerAdInteractionCallback());
            setBannerView(mTTExpressAd.getExpressAdView());
            MergeTTBannerAd.super.onAdLoaded(MergeTTBannerAd.this);
        }
    }

    /**
     * Maps SDK show, click and dismiss to onAdOpened, onAdClicked and onAdClosed.
     */
    class MergeTTBannerAdInteractionCallback implements TTExpressAd.ExpressAdInteractionListener {

        @Override
        public void onAdShow() {
            MergeTTBannerAd.super.onAdOpened();
        }

        @Override
        public void onAdClicked() {
            MergeTTBannerAd.super.onAdClicked();
        }

        @Override
        public void onAdDismiss() {
            MergeTTBannerAd.super.onAdClosed();
        }
    }
}
