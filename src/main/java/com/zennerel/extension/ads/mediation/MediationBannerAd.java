/*
 * Base for banner adapters. It holds the caller's load and interaction callbacks and the banner
 * view, and gives subclasses protected methods that forward events to those callbacks. Load
 * results and the opened event reach the caller at most once per instance through the isFirstLoad
 * and isFirstOpened flags, and clicks are limited by the inherited hasClickInvoked flag. Closes
 * are forwarded every time. Callbacks should be set before loading, because an event that arrives
 * with no callback set still uses up its one-time flag.
 */
package com.zennerel.extension.ads.mediation;

import android.app.Activity;
import android.view.View;

import com.zennerel.extension.ads.mediation.callbacks.MediationBannerAdInteractionCallback;
import com.zennerel.extension.ads.mediation.callbacks.MediationBannerAdLoadCallback;

public abstract class MediationBannerAd extends MediationAd {

    protected MediationBannerAdLoadCallback mMediationAdLoadCallback;
    protected MediationBannerAdInteractionCallback mMediationAdInteractionCallback;
    /**
     * Both flags start true and the first matching event sets them false. No method in this class
     * sets them back to true.
     */
    protected boolean isFirstOpened = true;
    protected boolean isFirstLoad = true;

    public MediationBannerAdLoadCallback getMediationAdLoadCallback() {
        return mMediationAdLoadCallback;
    }

    public void setMediationAdLoadCallback(MediationBannerAdLoadCallback mediationAdLoadCallback) {
        mMediationAdLoadCallback = mediationAdLoadCallback;
    }

    public MediationBannerAdInteractionCallback getMediationAdInteractionCallback() {
        return mMediationAdInteractionCallback;
    }

    public void setMediationAdInteractionCallback(MediationBannerAdInteractionCallback mediationAdInteractionCallback) {
        mMediationAdInteractionCallback = mediationAdInteractionCallback;
    }

    /**
     * View supplied by the subclass for the caller to place. It is null until setBannerView is
     * called.
     */
    private View mBannerView;

    public View getBannerView() {
        return mBannerView;
    }

    public void setBannerView(View bannerView) {
        mBannerView = bannerView;
    }


    /**
     * Call this method to destroy the banner ad when requested by the adapter.
     */
    public void destroy(Activity activity) {
    }

    /**
     * Success and failure share isFirstLoad, so whichever comes first wins. A failure after a
     * success, or a second success, is dropped without notice.
     */
    protected void onAdLoaded(MediationBannerAd mediationBannerAd){
        if(!isFirstLoad){
            return;
        }
        isFirstLoad = false;

        // The field is read once into a local so the null check and the call use the same
        // reference even if the setter runs in between.
        MediationBannerAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdLoaded(mediationBannerAd);
        }
    }

    protected void onAdFailedToLoad(int errorCode, String errorMessage){
        if(!isFirstLoad){
            return;
        }
        isFirstLoad = false;

        MediationBannerAdLoadCallback mediationAdLoadCallback = this.mMediationAdLoadCallback;
        if(mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onAdFailedToLoad(errorCode, errorMessage);
        }
    }

    /**
     * Fires at most once per instance, so repeated impressions of the same banner are not reported
     * again.
     */
    protected void onAdOpened(){
        if(!isFirstOpened){
            return;
        }
        isFirstOpened = false;

        MediationBannerAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdOpened();
        }
    }

    protected void onAdClicked(){
        // Only the first click is forwarded while the inherited hasClickInvoked flag stays set.
        if (hasClickInvoked) return;
        hasClickInvoked = true;
        MediationBannerAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClicked();
        }
    }

    /**
     * Has no guard, so each call reaches the callback.
     */
    protected void onAdClosed(){
        MediationBannerAdInteractionCallback mediationAdInteractionCallback = this.mMediationAdInteractionCallback;
        if(mediationAdInteractionCallback != null) {
            mediationAdInteractionCallback.onAdClosed();
        }
    }
}
