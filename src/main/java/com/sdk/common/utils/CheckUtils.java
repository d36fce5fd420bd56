package com.sdk.common.utils;

import android.net.Uri;

public class CheckUtils {

    /**
     * @return whether the URL's path ends in .apk
     */
    public static boolean isApkLink(String url) {
        if (url == null) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".apk");
    }
}
