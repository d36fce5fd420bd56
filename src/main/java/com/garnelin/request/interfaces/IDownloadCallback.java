package com.garnelin.request.interfaces;

/**
 * 下载回调
 */
public interface IDownloadCallback {

    void onDownloadStart();

    /**
     * @param progress 已读取的字节数
     * @param total    总字节数
     */
    void onProgress(long progress, long total);

    void onDownloadComplete();

    void onDownloadError(String message);
}
