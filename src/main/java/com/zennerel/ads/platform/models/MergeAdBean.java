package com.zennerel.ads.platform.models;

/**
 * One ad of an ad list. reqId orders the ads of a batch, the lowest first; status ("1" loaded,
 * "0" failed) and msg are filled in when it loads.
 */
public class MergeAdBean {
    private AdPlatform platform;
    private String adUnitId;
    private Integer reqId;
    private String status;
    private String msg;
    private String appId;
    private String businessId;
    private String userId;
    private String mergeAdUnitId;

    public AdPlatform getAdPlatform() {
        return platform;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public Integer getReqId() {
        return reqId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getAppId() {
        return appId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMergeAdUnitId() {
        return mergeAdUnitId;
    }

    public void setMergeAdUnitId(String mergeAdUnitId) {
        this.mergeAdUnitId = mergeAdUnitId;
    }
}
