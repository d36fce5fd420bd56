/*
 * Bridges the SDK's init callback to the mediation initialization callback. Success returns this
 * adapter, and failure returns a message that carries the SDK's error code.
 */
package com.zennerel.extension.ads;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.zennerel.extension.ads.mediation.MediationAdapter;
import com.zennerel.extension.ads.mediation.callbacks.MediationInitializationCallback;

/**
 * Initializes the TT SDK with the bundle's appId and appName, and answers the callback once.
 */
public class MergeTTAdapter extends MediationAdapter {

    public MergeTTAdapter() {}

    @Override
    public void initialize(Activity activity, Bundle bundle, MediationInitializationCallback callback) {
        String appId = bundle.getString("appId");
        String appName = bundle.getString("appName");
        TTAdSdk.init(activity.getApplicationContext(), appId, appName, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                log("TT 初始化成功");
                // MergeTTAdapter.this is used because a bare this would point at the anonymous
                // InitCallback.
                callback.onSuccess(MergeTTAdapter.this);
            }

            @Override
            public void fail(int code, String message) {
                log(String.format("TT 初始化失败，错误码：%s，%s", code, message));
                // Example: code 4000 with message "x" gives "TT 初始化失败，错误码：4000，x", the same text
                // the line above logs.
                callback.onFailure(String.format("TT 初始化失败，错误码：%s，%s", code, message));
            }
        });
    }
}
