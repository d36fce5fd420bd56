/*
 * Bridges the SDK's start listener to the mediation initialization callback. Success hands back
 * this adapter, and failure hands back a prefixed message.
 */
package com.zennerel.extension.ads;

import android.app.Activity;
import android.os.Bundle;

import com.qq.e.ads.GDTAdSdk;
import com.zennerel.extension.ads.mediation.MediationAdapter;
import com.zennerel.extension.ads.mediation.callbacks.MediationInitializationCallback;

/**
 * Initializes the GDT SDK with the bundle's appId, and answers the callback once.
 */
public class MergeGDTAdapter extends MediationAdapter {

    /**
     * A public no-argument constructor is what getDeclaredConstructor().newInstance() needs to
     * create the adapter by class name.
     */
    public MergeGDTAdapter() {}

    @Override
    public void initialize(Activity activity, Bundle bundle, MediationInitializationCallback callback) {
        GDTAdSdk.init(activity.getApplicationContext(), bundle.getString("appId"), new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                log("GDT 初始化成功");
                // MergeGDTAdapter.this is needed because a bare this here would be the anonymous
                // listener.
                callback.onSuccess(MergeGDTAdapter.this);
            }

            @Override
            public void onStartFailed(String message) {
                log("GDT 初始化失败，" + message);
                callback.onFailure("GDT 初始化失败，" + message);
            }
        });
    }
}
