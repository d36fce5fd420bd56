/*
 * Base for full-screen video adapters. It holds the caller's load and interaction callbacks, and
 * gives subclasses protected methods that pass load results and opened, clicked, closed and error
 * events to them. Unlike the banner base, load and open events have no once-only flag, so every
 * call is forwarded; only clicks are limited, through the inherited hasClickInvoked flag. Each
 * method drops its event when the callback is null, so callbacks must be set before loadAd or
 * showAd for the caller to hear the outcome.
 */
package com.zennerel.extension.ads.mediation;

import com.zennerel.extension.ads.mediation.callbacks.MediationFullScreenVideoAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationFullScreenVideoAdLoadCallback;

public abstract class MediationFullScreenVideoAd extends MediationAd{

    /**
     * Either callback may be null, in which case the matching forwarding methods do nothing.
     */
    protected MediationFullScreenVideoAdLoadCallback mMediationAdLoadCallback;
    protected MediationFullScreenVideoAdInteractionCallback mMediationAdInteractionCallback;

    public MediationFullScreenVideoAdLoadCallback getMediationAdLoadCallback() {
        return mMediationAdLoadCallback;
    }

    public void setMediationAdLoadCallback(MediationFullScreenVideoAdLoadCallback mediationAdLoadCallback) {
        this.mMediationAdLoadCallback = mediationAdLoadCallback;
    }

    public MediationFullScreenVideoAdInteractionCallback getMediationAdInteractionCallback() {
        return mMediationAdInteractionCallback;
    }

    public void setMediationAdInteractionCallback(MediationFullScreenVideoAdInteractionCallback mediationAdInteractionCallback) {
        this.mMediationAdInteractionCallback = mediationAdInteractionCallback;
    }

    /**
     * Subclasses pass themselves, so the load callback receives the object it later calls showAd
     * on.
     */
    protected void onAdLoaded(MediationFullScreenVideoAd mediationAd){
        MediationFullScreenVideoAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdLoaded(mediationAd);
        }
    }

    /**
     * The error code and message reach the callback unchanged. For example, an adapter reporting
     * code 1538 gives the caller 1538.
     */
    protected void onAdFailedToLoad(int errorCode, String errorMessage){
        MediationFullScreenVideoAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdFailedToLoad(errorCode, errorMessage);
        }
    }

    protected void onAdOpened(){
        MediationFullScreenVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdOpened();
        }
    }

    protected void onAdClicked(){
        // Repeated clicks on one ad are reported once while hasClickInvoked stays set.
        if(hasClickInvoked) return;
        hasClickInvoked = true;

        MediationFullScreenVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClicked();
        }
    }

    protected void onAdClosed(){
        MediationFullScreenVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClosed();
        }
    }

    /**
     * Reports failures at show time, such as showing with no ad held. These go to the interaction
     * callback rather than the load callback.
     */
    protected void onError(String errorMessage){
        MediationFullScreenVideoAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onError(errorMessage);
        }
    }
}
