package com.garnelin.request.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {

    /**
     * Runs the runnable on the main looper
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
