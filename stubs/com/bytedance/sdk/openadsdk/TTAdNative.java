/*
 * Stand-in for the TT ad SDK's loader (see TTAdSdk). Every load answers on the main looper, with
 * an ad for the slot's code id, or an error while the SDK is not initialized.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdNative {

    public interface ErrorListener {
        void onError(int code, String message);
    }

    public interface FullScreenVideoAdListener extends ErrorListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    /** Banner, native and splash ads: a view for the caller to place */
    public interface ExpressAdListener extends ErrorListener {
        void onExpressAdLoad(TTExpressAd ad);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadExpressAd(AdSlot adSlot, ExpressAdListener listener) {
        load(listener, () -> listener.onExpressAdLoad(new TTExpressAd(context, adSlot)));
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        load(listener, () -> {
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(adSlot.getCodeId());
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        load(listener, () -> {
            TTRewardVideoAd ad = new TTRewardVideoAd(adSlot.getCodeId());
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    private void load(ErrorListener listener, Runnable loaded) {
        TTAdSdk.post(() -> {
            if (!TTAdSdk.isInitialized()) {
                listener.onError(4001, "TTAdSdk is not initialized");
            } else {
                loaded.run();
            }
        });
    }
}
