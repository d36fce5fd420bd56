/*
 * Base for native ad adapters. It stores the caller's load and interaction callbacks and the
 * native ad view, and gives subclasses protected methods that forward load, open, click and close
 * events. Subclasses must implement destroy, and they set the view through setNativeAdView for the
 * caller to read with getNativeAdView. Every forwarder drops its event when the callback is null,
 * and only clicks are limited to one, through the inherited hasClickInvoked flag.
 */
package com.zennerel.extension.ads.mediation;

import android.app.Activity;
import android.view.View;

import com.zennerel.extension.ads.mediation.callbacks.MediationNativeAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationNativeAdLoadCallback;

public abstract class MediationNativeAd extends MediationAd {

    /**
     * Either callback may be null, in which case the matching forwarders return without doing
     * anything.
     */
    protected MediationNativeAdLoadCallback mMediationAdLoadCallback;
    protected MediationNativeAdInteractionCallback mMediationAdInteractionCallback;


    public MediationNativeAdLoadCallback getMediationAdLoadCallback() {
        return mMediationAdLoadCallback;
    }

    public void setMediationAdLoadCallback(MediationNativeAdLoadCallback mediationAdLoadCallback) {
        this.mMediationAdLoadCallback = mediationAdLoadCallback;
    }

    public MediationNativeAdInteractionCallback getMediationAdInteractionCallback() {
        return mMediationAdInteractionCallback;
    }

    public void setMediationAdInteractionCallback(MediationNativeAdInteractionCallback mediationAdInteractionCallback) {
        this.mMediationAdInteractionCallback = mediationAdInteractionCallback;
    }

    /**
     * Null until setNativeAdView is called, so a caller reading it before then gets null.
     */
    private View mNativeAdView;

    public View getNativeAdView() {
        return mNativeAdView;
    }

    public void setNativeAdView(View nativeAdView) {
        mNativeAdView = nativeAdView;
    }


    /**
     * Call this method to destroy the native ad when requested by the adapter.
     */
    public abstract void destroy(Activity activity);

    /**
     * Unlike the banner base there is no once-only guard, so each load result reaches the
     * callback.
     */
    protected void onAdLoaded(MediationNativeAd mediationNativeAd){
        MediationNativeAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdLoaded(mediationNativeAd);
        }
    }

    protected void onAdFailedToLoad(int errorCode, String errorMessage){
        MediationNativeAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdFailedToLoad(errorCode, errorMessage);
        }
    }

    /**
     * Forwarded on every call, so each impression the subclass reports reaches the caller.
     */
    protected void onAdOpened(){
        MediationNativeAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdOpened();
        }
    }

    protected void onAdClicked(){
        // Only the first click is forwarded while the inherited hasClickInvoked flag stays set.
        if(hasClickInvoked) return;
        hasClickInvoked = true;

        MediationNativeAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClicked();
        }
    }

    /**
     * Close has no guard and reaches the callback on each call.
     */
    protected void onAdClosed(){
        MediationNativeAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClosed();
        }
    }

}
