/*
 * Stand-in for the TT ad SDK (an ad service, not rebuilt here): just the members that the
 * adapters call. Ads load only after init succeeded.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdSdk {

    private static final TTAdManager adManager = new TTAdManager();
    private static volatile boolean initialized = false;

    public interface InitCallback {
        void success();

        void fail(int code, String message);
    }

    /**
     * Answers on the main looper: fails without an app id.
     */
    public static void init(Context context, String appId, String appName, InitCallback callback) {
        post(() -> {
            if (TextUtils.isEmpty(appId)) {
                callback.fail(4000, "appId is empty");
                return;
            }
            initialized = true;
            callback.success();
        });
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
