package com.garnelin.request.models;

public class Constants {

    public static final String SDK_VERSION = "2.0.4";

    /** The log tag for the library */
    public static final String LOG_TAG = "NetworkRequest";
}
