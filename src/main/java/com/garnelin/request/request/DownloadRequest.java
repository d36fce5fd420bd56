/*
 * Downloads a file with resume support, through a lazily created singleton. download builds a
 * client with an ApkRedirectInterceptor tied to the target path, asks the server for the file size
 * through DownloadService, and compares it with the bytes already on disk. Equal sizes report
 * completion; otherwise startDownload requests the missing byte range. The interceptor writes the
 * file to disk while Retrofit runs the range request, and once the stream completes,
 * verifyDownloadedFile checks the final length. Errors are routed through handleError to the
 * callback's onDownloadError.
 */
package com.garnelin.request.request;

import android.content.Context;

import com.garnelin.request.ApkRedirectInterceptor;
import com.garnelin.request.interfaces.IDownloadCallback;
import com.garnelin.request.interfaces.IRequestCallback;
import com.garnelin.request.models.RequestCode;
import com.garnelin.request.models.service.DownloadService;
import com.garnelin.request.utils.Logger;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

/**
 * 下载请求</p>
 *
 */
public class DownloadRequest extends BaseRequest {

    /**
     * Set by init and passed to Retrofit as the base URL of every download.
     */
    public String baseUrl;

    public static volatile DownloadRequest instance;


    /**
     * Double-checked locking: the volatile field means a thread that sees a non-null instance also
     * sees it fully built, and the lock keeps two threads from creating separate instances.
     */
    public static DownloadRequest getInstance() {
        if (null == instance) {
            synchronized (DownloadRequest.class) {
                if (null == instance) {
                    instance = new DownloadRequest();
                }
            }
        }

        return instance;
    }

    @Override
    public void init(Context context, String baseUrl) {
        super.init(context, baseUrl);
        this.baseUrl = baseUrl;
    }

    @SuppressWarnings("all")
    public void download(String url, String filePath, IDownloadCallback callback) {
        Logger.debug("Download Url : " + url + " , File Path : " + filePath + " , Callback : " + callback);

        try {
            // A fresh client is built for each call, so every download gets its own interceptor
            // bound to its own file path and progress callback.
            OkHttpClient downloadClient = buildClient(context);
            OkHttpClient.Builder builder = downloadClient.newBuilder();
            // 添加Apk Redirect文件
            builder.addInterceptor(new ApkRedirectInterceptor(filePath, fitOkHttpLowerVersion, callback::onProgress));
            downloadClient = builder.build();
            Logger.debug("interceptors : " + downloadClient.interceptors());

            // 创建Retrofit实例
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(downloadClient)
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build();
            // 创建下载服务实例
            DownloadService downloadService = retrofit.create(DownloadService.class);

            // 检查文件是否已经下载完
            long downloadFileSize = 0L;
            // The length already on disk is the resume offset; a missing file means starting from
            // 0.
            File existingFile = new File(filePath);
            if (existingFile.exists()) {
                downloadFileSize = existingFile.length();
            }
            Logger.debug("Download File Bytes : " + downloadFileSize);

            final long finalDownloadFileSize = downloadFileSize;
            downloadService.getDownloadFileSize(url)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.computation())
                    .map(response -> {
                        Logger.debug("Download getDownloadFileSize map");
                        final String contentLengthHeader = response.headers().get("Content-Length");
                        // A missing Content-Length header yields 0, which is treated below as a
                        // failed size lookup; a non-numeric value throws and ends up in
                        // onErrorComplete.
                        return null != contentLengthHeader ? Long.parseLong(contentLengthHeader) : 0L;
                    }).subscribeOn(Schedulers.io())
                    .doOnNext(fileSize -> {
                        Logger.debug("Download getDownloadFileSize doOnNext , " + fileSize);
                        // 判断文件大小是否合法
                        if (fileSize > 0) {
                            // Equal sizes mean nothing is left to fetch, for example 5000 bytes on
                            // disk against a Content-Length of 5000.
                            if (finalDownloadFileSize == fileSize) {
                                // 文件已经完全下载，无需重新下载
                                Logger.debug("文件已下载完全，无需重新下载");
                                callback.onDownloadComplete();
                                return;
                            }

                            // 启动下载
                            startDownload(downloadService, url, filePath, finalDownloadFileSize, fileSize, callback);
                            return;
                        }

                        // 文件大小不合法 , 执行错误回调
                        final Throwable throwable = new Throwable("获取文件大小失败");
                        // A size of 0 or less becomes a plain Throwable, which handleError reports
                        // as "[其他异常][获取文件大小失败]" through onDownloadError on the main thread.
                        handleError(new IRequestCallback() {
                            @Override
                            public void onSuccess(RequestCode code, String data, String url) {

                            }

                            @Override
                            public void onFailed(RequestCode code, String msg) {
                                callback.onDownloadError(msg);
                            }
                        }, throwable);
                    })
                    .onErrorComplete(error -> {
                        // 发生错误完成
                        Logger.debug("Download getDownloadFileSize onErrorComplete");
                        handleError(new IRequestCallback() {
                            @Override
                            public void onSuccess(RequestCode code, String data, String url) {

                            }

                            @Override
                            public void onFailed(RequestCode code, String msg) {
                                callback.onDownloadError(msg);
                            }
                        }, error);
                        // Returning true swallows the error once it has been reported, so the
                        // stream completes instead of passing the error to subscribe(), which has
                        // no error handler.
                        return true;
                    })
                    .doOnComplete(() -> Logger.debug("Download getDownloadFileSize doOnComplete"))
                    .subscribe();
        } catch (Exception ex) {
            handleError(new IRequestCallback() {
                @Override
                public void onSuccess(RequestCode code, String data, String url) {

                }

                @Override
                public void onFailed(RequestCode code, String msg) {
                    callback.onDownloadError(msg);
                }
            }, ex);
        }
    }

    @Override
    public final List getInterceptors() {
        // No extra interceptors are returned, so buildClient adds only logging and the default
        // BaseInterceptor, since no ContentTypeInterceptor is present.
        return Collections.emptyList();
    }

    @Override
    public final OkHttpClient.Builder createClientBuilder() {
        // 重写 OKHttp Builder
        OkHttpClient.Builder builder = super.createClientBuilder();
        // 是否遵循重定向
        builder.followRedirects(true);
        // Downloads turn redirect following and connection retries back on after the base builder
        // switched them off.
        builder.followSslRedirects(true);
        builder.retryOnConnectionFailure(true);
        return builder;
    }

    @SuppressWarnings("all")
    public final void startDownload(DownloadService downloadService, String url, String filePath, long downloadFileSize, long fileSize, IDownloadCallback downloadCallback) {
        Logger.debug("Start Download Url : " + url + " , File Path : " + filePath + " , Download Start Size : " + downloadFileSize + " , Service File Size : " + fileSize + " , Callback : " + downloadCallback);
        // The Range value runs from the bytes already saved to the reported size, so 1200 bytes
        // saved out of 5000 gives "bytes=1200-5000". ApkRedirectInterceptor appends the returned
        // bytes to the same file.
        try {
            if (null != downloadCallback) {
                // Runs on the thread of the size lookup's doOnNext, before the range request is
                // made.
                downloadCallback.onDownloadStart();
            }

            // 创建下载请求
            downloadService.downloadFile("bytes=" + downloadFileSize + "-" + fileSize, url)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .doOnComplete(() -> {
                        // By the time the stream completes, the interceptor has finished writing,
                        // so the file length covers everything received.
                        verifyDownloadedFile(filePath, fileSize, downloadCallback);
                    })
                    .onErrorComplete(error -> onDownloadErrorComplete(downloadCallback, error))
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        } catch (Exception ex) {
            handleError(new IRequestCallback() {
                @Override
                public void onSuccess(RequestCode code, String data, String url) {

                }

                @Override
                public void onFailed(RequestCode code, String msg) {
                    downloadCallback.onDownloadError(msg);
                }
            }, ex);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void verifyDownloadedFile(String filePath, long fileSize, IDownloadCallback downloadCallback) {
        Logger.debug("Download downloadFile doOnComplete , " + new File(filePath).length() + " , " + fileSize);
        // 校验文件完整性
        if (new File(filePath).length() == fileSize) {
            // Only an exact length match counts as success; onDownloadComplete is called directly
            // on the I/O thread, not through postResult.
            if (downloadCallback != null) {
                downloadCallback.onDownloadComplete();
            }
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                // A file of the wrong length is deleted, so the next download call starts again
                // from byte 0 instead of appending to it.
                boolean result = file.delete();
                Logger.debug("Download downloadFile doOnComplete , Delete : " + result);
            }
            if (downloadCallback != null) {
                downloadCallback.onDownloadError("文件下载不完整,请重新下载");
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private boolean onDownloadErrorComplete(IDownloadCallback downloadCallback, Throwable error) {
        // 发生错误完成
        Logger.debug("Download downloadFile onErrorComplete");
        handleError(new IRequestCallback() {
            @Override
            public void onSuccess(RequestCode code, String data, String url) {

            }

            @Override
            public void onFailed(RequestCode code, String msg) {
                downloadCallback.onDownloadError(msg);
            }
        }, error);
        // true tells onErrorComplete to swallow the error once it has been reported to the
        // callback.
        return true;
    }
}
