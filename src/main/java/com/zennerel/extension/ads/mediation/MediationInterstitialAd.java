/*
 * Base for interstitial adapters. It holds the caller's load and interaction callbacks, and
 * forwards load results and opened, clicked and closed events from the subclass to them. Each
 * forwarder reads its callback into a local and skips the call when it is null. Load and open
 * events are forwarded on every call, while clicks pass only while the inherited hasClickInvoked
 * flag is unset, and this class sets that flag on the first click.
 */
package com.zennerel.extension.ads.mediation;

import com.zennerel.extension.ads.mediation.callbacks.MediationInterstitialAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationInterstitialAdLoadCallback;

public abstract class MediationInterstitialAd extends MediationAd {

    protected MediationInterstitialAdLoadCallback mMediationAdLoadCallback;
    protected MediationInterstitialAdInteractionCallback mMediationAdInteractionCallback;

    public void setMediationAdLoadCallback(MediationInterstitialAdLoadCallback mediationAdLoadCallback) {
        this.mMediationAdLoadCallback = mediationAdLoadCallback;
    }

    public MediationInterstitialAdLoadCallback getMediationAdLoadCallback() {
        return mMediationAdLoadCallback;
    }

    public void setMediationAdInteractionCallback(MediationInterstitialAdInteractionCallback mediationAdInteractionCallback) {
        this.mMediationAdInteractionCallback = mediationAdInteractionCallback;
    }

    public MediationInterstitialAdInteractionCallback getMediationAdInteractionCallback() {
        return mMediationAdInteractionCallback;
    }

    /**
     * Has no once-only guard, so a subclass that reports twice notifies the caller twice.
     */
    protected void onAdLoaded(MediationInterstitialAd mediationAd){
        MediationInterstitialAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdLoaded(mediationAd);
        }
    }

    /**
     * Passes the subclass's code and message through unchanged, and does nothing when no load
     * callback is set.
     */
    protected void onAdFailedToLoad(int errorCode, String errorMessage){
        MediationInterstitialAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdFailedToLoad(errorCode, errorMessage);
        }
    }

    protected void onAdOpened(){
        MediationInterstitialAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdOpened();
        }
    }

    protected void onAdClicked(){
        // Only the first click is forwarded; later clicks return early once the flag is set.
        if(hasClickInvoked) return;
        hasClickInvoked = true;
        MediationInterstitialAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClicked();
        }
    }

    /**
     * Close is forwarded on each call, with no guard.
     */
    protected void onAdClosed(){
        MediationInterstitialAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClosed();
        }
    }

}
