package com.zennerel.ads.platform.models;

import java.util.List;

/**
 * What MergeAdsManager.init needs: the ad server's address (ending in "/") and the platforms to
 * initialize.
 */
public class MergeAdsPlatformInitConfig {
    private final String adServerUrl;
    private final List<MediationAdapterConfig> mediationAdapterConfigList;

    public MergeAdsPlatformInitConfig(String adServerUrl, List<MediationAdapterConfig> mediationAdapterConfigList) {
        this.adServerUrl = adServerUrl;
        this.mediationAdapterConfigList = mediationAdapterConfigList;
    }

    public String getAdServerUrl() {
        return adServerUrl;
    }

    public List<MediationAdapterConfig> getMediationAdapterConfigList() {
        return mediationAdapterConfigList;
    }
}
