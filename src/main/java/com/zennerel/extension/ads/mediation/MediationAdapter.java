package com.zennerel.extension.ads.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zennerel.extension.ads.mediation.callbacks.MediationInitializationCallback;
import com.zennerel.sdk.models.Constants;

/**
 * Initializes one ad platform's SDK. MergeAdsManager tags it with its MediationAdapterConfig.
 */
public abstract class MediationAdapter {

    private Object tag;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Must answer the callback exactly once, success or failure.
     */
    public abstract void initialize(Activity activity, Bundle bundle, MediationInitializationCallback callback);

    protected void log(String message) {
        Log.d(Constants.LOG_TAG, getClass().getSimpleName() + " : " + message);
    }
}
