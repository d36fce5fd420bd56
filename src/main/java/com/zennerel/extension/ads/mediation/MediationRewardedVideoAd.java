/*
 * Holds the load and interaction callbacks of a rewarded video adapter and gives subclasses one
 * protected method per event to forward to them. Each method reads the callback field into a local
 * and calls it only when it is non-null, so an event fired before a setter runs is dropped without
 * error. Load results go to the load callback; open, click, close, reward and error go to the
 * interaction callback. onAdClicked reports once per show: hasClickInvoked from MediationAd blocks
 * repeats until showAd clears it.
 */
package com.zennerel.extension.ads.mediation;

import com.zennerel.extension.ads.mediation.callbacks.MediationRewardedVideoAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationRewardedVideoAdLoadCallback;

/**
 * Base for rewarded video adapters. Like the full-screen video base, with onRewarded once the
 * reward is earned.
 */
public abstract class MediationRewardedVideoAd extends MediationAd {

    protected MediationRewardedVideoAdLoadCallback mMediationAdLoadCallback;
    protected MediationRewardedVideoAdInteractionCallback mMediationAdInteractionCallback;

    public void setMediationAdLoadCallback(MediationRewardedVideoAdLoadCallback mediationAdLoadCallback) {
        this.mMediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void setMediationAdInteractionCallback(MediationRewardedVideoAdInteractionCallback mediationAdInteractionCallback) {
        this.mMediationAdInteractionCallback = mediationAdInteractionCallback;
    }

    protected void onAdLoaded(MediationRewardedVideoAd mediationAd){
        // Reading the field once into a local means the null check and the call always use the
        // same reference, even if a setter runs in between.
        MediationRewardedVideoAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdLoaded(mediationAd);
        }
    }

    protected void onAdFailedToLoad(int errorCode, String errorMessage){
        MediationRewardedVideoAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdFailedToLoad(errorCode, errorMessage);
        }
    }

    protected void onAdOpened(){
        MediationRewardedVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdOpened();
        }
    }

    protected void onAdClicked(){
        // Example: two SDK clicks in one show give one onAdClicked. After the next showAd the flag
        // is false again, and the next click is reported.
        if(hasClickInvoked) return;
        hasClickInvoked = true;

        MediationRewardedVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClicked();
        }
    }

    protected void onAdClosed(){
        MediationRewardedVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClosed();
        }
    }

    /**
     * Unlike onAdClicked there is no flag here, so every call is forwarded, repeats included.
     */
    protected void onRewarded(){
        MediationRewardedVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onRewarded();
        }
    }

    /**
     * Show-time and playback failures go to the interaction callback, apart from load failures.
     */
    protected void onError(String errorMessage){
        MediationRewardedVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onError(errorMessage);
        }
    }
}
