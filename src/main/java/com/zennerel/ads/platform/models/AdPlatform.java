package com.zennerel.ads.platform.models;

/**
 * The ad platforms; an ad list names a platform by its name.
 */
public enum AdPlatform {
    CSJ,
    TENCENT_ADNET,
    MINTEGRAL,
    SIGMOB,
    KS,
    ADMOB,
    TOPON,
    MOBGI,
    HARDCORE_VIVO,
    HARDCORE_OPPO,
    HARDCORE_XIAOMI,
    HARDCORE_YSDK,
    HARDCORE_UC,
    HARDCORE_MEIZU,
    HARDCORE_4399,
    HARDCORE_HUAWEI,
    HARDCORE_DOUYIN,
    HARDCORE_HENAI;

    public String getName() {
        return name();
    }
}
