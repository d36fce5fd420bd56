package com.garnelin.request.interfaces;

/**
 * 下载进度回调
 */
public interface IDownloadProgressCallback {

    /**
     * @param progress 已读取的字节数
     * @param total    总字节数
     */
    void onProgress(long progress, long total);
}
