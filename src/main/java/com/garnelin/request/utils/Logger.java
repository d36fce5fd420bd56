/*
 * Sends debug and error messages to Android's log under the one tag from Constants.
 */
package com.garnelin.request.utils;

import android.util.Log;

import com.garnelin.request.models.Constants;

public class Logger {

    public static void debug(String message) {
        Log.d(Constants.LOG_TAG, message);
    }

    public static void error(String message) {
        Log.e(Constants.LOG_TAG, message);
    }

    public static void error(Throwable throwable) {
        // valueOf writes a null message as the text "null" rather than passing null to Log.
        Log.e(Constants.LOG_TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(Constants.LOG_TAG, message, throwable);
    }
}
