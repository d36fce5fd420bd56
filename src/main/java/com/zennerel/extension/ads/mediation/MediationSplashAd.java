/*
 * Holds the load and interaction callbacks of a splash adapter and forwards events from subclasses
 * to them, as MergeTTSplashAd does for the TT SDK. Every forwarder copies the field to a local and
 * skips the call when it is null, so events that come before the setters run are dropped. Loads go
 * to the load callback; opened, clicked and closed go to the interaction callback, with clicks
 * limited to one per show by hasClickInvoked, which showAd in MediationAd clears.
 */
package com.zennerel.extension.ads.mediation;

import com.zennerel.extension.ads.mediation.callbacks.MediationSplashAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationSplashAdLoadCallback;

/**
 * Base for splash adapters. Like the interstitial base: only clicks are deduplicated.
 */
public abstract class MediationSplashAd extends MediationAd {

    protected MediationSplashAdLoadCallback mMediationAdLoadCallback;
    protected MediationSplashAdInteractionCallback mMediationAdInteractionCallback;

    public void setMediationAdLoadCallback(MediationSplashAdLoadCallback mediationAdLoadCallback) {
        this.mMediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void setMediationAdInteractionCallback(MediationSplashAdInteractionCallback mediationAdInteractionCallback) {
        this.mMediationAdInteractionCallback = mediationAdInteractionCallback;
    }

    protected void onAdLoaded(MediationSplashAd mediationAd){
        MediationSplashAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdLoaded(mediationAd);
        }
    }

    protected void onAdFailedToLoad(int errorCode, String errorMessage){
        MediationSplashAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdFailedToLoad(errorCode, errorMessage);
        }
    }

    protected void onAdOpened(){
        MediationSplashAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdOpened();
        }
    }

    protected void onAdClicked(){
        // A second click before the next showAd returns here, so the callback sees at most one
        // click per show.
        if(hasClickInvoked) return;
        hasClickInvoked = true;

        MediationSplashAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClicked();
        }
    }

    /**
     * Close is forwarded on every call; the base keeps no state about it.
     */
    protected void onAdClosed(){
        MediationSplashAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClosed();
        }
    }
}
