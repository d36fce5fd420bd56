package com.zennerel.extension.ads.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zennerel.sdk.models.Constants;

/**
 * Base of every ad adapter. The managers tag each ad with its MergeAdBean and order a batch by
 * requestId.
 */
public abstract class MediationAd {

    private Object tag;
    private Integer requestId;
    /**
     * Set by the first click of a show, so each show reports one click.
     */
    protected boolean hasClickInvoked = false;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    /**
     * Loads the ad; the result goes to the load callback of the format.
     */
    public void loadAd(Activity activity, Bundle bundle) {
        log("loadAd " + bundle);
    }

    /**
     * Shows the loaded ad; a new show may report its click again.
     */
    public void showAd(Activity activity, Bundle bundle) {
        hasClickInvoked = false;
        log("showAd");
    }

    public void showAd(Activity activity) {
        showAd(activity, new Bundle());
    }

    public abstract boolean isAdLoaded();

    protected void log(String message) {
        Log.d(Constants.LOG_TAG, getClass().getSimpleName() + " : " + message);
    }
}
