package com.zennerel.extension.ads;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.qq.e.ads.InterstitialAD;
import com.zennerel.extension.ads.mediation.MediationInterstitialAd;

/**
 * Adapts the GDT SDK interstitial ad to the mediation base class. Load results go to the load
 * callback and show-time events go to the interaction callback.
 */
public class MergeGDTInterstitialAd extends MediationInterstitialAd {

    private InterstitialAD mInterstitialAD;
    private boolean isLoaded = false;

    public MergeGDTInterstitialAd() {}

    @Override
    public void loadAd(Activity activity, Bundle bundle) {
        super.loadAd(activity, bundle);

        String adUnitId = bundle.getString("adUnitId");
        // A null or empty adUnitId reports 1538 and returns before any request.
        if (TextUtils.isEmpty(adUnitId)) {
            log("GDT interstitialAd adUnitId为空");
            super.onAdFailedToLoad(1538, "GDT interstitialAd adUnitId为空");
            return;
        }

        mInterstitialAD = new InterstitialAD(activity, adUnitId, new MergeGDTInterstitialAdListener());
        mInterstitialAD.loadAD();
    }

    @Override
    public boolean isAdLoaded() {
        return isLoaded;
    }

    @Override
    public void showAd(Activity activity, Bundle bundle) {
        super.showAd(activity, bundle);
        if (isAdLoaded()) {
            log("GDT interstitialAd 广点通插屏广告开始展示");
            mInterstitialAD.show(activity);
        } else {
            log("GDT interstitialAd 广点通插屏广告未加载成功");
        }
    }

    /**
     * Maps SDK receive and no-ad to the load callback, and open, click and close to the
     * interaction callback.
     */
    class MergeGDTInterstitialAdListener implements InterstitialAD.InterstitialADListener {

        @Override
        public void onADReceive() {
            isLoaded = true;
            MergeGDTInterstitialAd.super.onAdLoaded(MergeGDTInterstitialAd.this);
        }

        @Override
        public void onNoAD(int code, String message) {
            log(String.format("GDT interstitialAd 加载失败，错误码：%s，%s", code, message));
            MergeGDTInterstitialAd.super.onAdFailedToLoad(1539, String.format("GDT interstitialAd 加载失败，错误码：%s，%s", code, message));
        }

        @Override
        public void onADOpened() {
            MergeGDTInterstitialAd.super.onAdOpened();
        }

        @Override
        public void onADClicked() {
            MergeGDTInterstitialAd.super.onAdClicked();
        }

        @Override
        public void onADClosed() {
            MergeGDTInterstitialAd.super.onAdClosed();
        }
    }
}
