/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): just the members that the
 * adapters call. Ads load only after init succeeded.
 */
package com.qq.e.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class GDTAdSdk {

    private static volatile boolean initialized = false;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(String message);
    }

    /**
     * Answers on the main looper: fails without an app id.
     */
    public static void init(Context context, String appId, OnStartListener listener) {
        post(() -> {
            if (TextUtils.isEmpty(appId)) {
                listener.onStartFailed("appId is empty");
                return;
            }
            initialized = true;
            listener.onStartSuccess();
        });
    }

    static boolean isInitialized() {
        return initialized;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
