/*
 * Holds one platform's credentials without change; the four values are set once in the constructor
 * and only read back through getters.
 */
package com.zennerel.ads.platform.models;

/**
 * The app's account on one ad platform, used to initialize that platform's adapter.
 */
public class MediationAdapterConfig {
    /**
     * Names the adapter the other three values belong to; the constructor checks none of them, so
     * any may be null.
     */
    private final AdPlatform adPlatform;
    private final String appId;
    private final String appName;
    private final String appKey;

    public MediationAdapterConfig(AdPlatform adPlatform, String appId, String appName, String appKey) {
        this.adPlatform = adPlatform;
        this.appId = appId;
        this.appName = appName;
        this.appKey = appKey;
    }

    public AdPlatform getAdPlatform() {
        return adPlatform;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppKey() {
        return appKey;
    }
}
