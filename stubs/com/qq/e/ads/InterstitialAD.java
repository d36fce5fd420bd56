/*
 * Stand-in for the GDT ad SDK's interstitial ad (see GDTAdSdk): loads on the main looper, or fails
 * while the SDK is not initialized; shown as a placeholder over the activity.
 */
package com.qq.e.ads;

import android.app.Activity;

import standin.PlaceholderAd;

public class InterstitialAD {

    public interface InterstitialADListener {
        void onADReceive();

        void onNoAD(int code, String message);

        void onADOpened();

        void onADClicked();

        void onADClosed();
    }

    private final String posId;
    private final InterstitialADListener listener;

    public InterstitialAD(Activity activity, String posId, InterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        GDTAdSdk.post(() -> {
            if (!GDTAdSdk.isInitialized()) {
                listener.onNoAD(5001, "GDTAdSdk is not initialized");
            } else {
                listener.onADReceive();
            }
        });
    }

    public void show(Activity activity) {
        PlaceholderAd.show(activity, posId, listener::onADClicked, listener::onADClosed);
        listener.onADOpened();
    }
}
