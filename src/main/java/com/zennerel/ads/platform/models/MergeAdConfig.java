package com.zennerel.ads.platform.models;

import java.util.List;

/**
 * An ad list, as the ad server sends it: its ads are loaded parallelCount at a time.
 */
public class MergeAdConfig {
    private String adListId;
    private int parallelCount;
    private List<MergeAdBean> mergeAdBeanList;

    public String getAdListId() {
        return adListId;
    }

    public int getParallelCount() {
        return parallelCount;
    }

    public List<MergeAdBean> getMergeAdBeanList() {
        return mergeAdBeanList;
    }
}
