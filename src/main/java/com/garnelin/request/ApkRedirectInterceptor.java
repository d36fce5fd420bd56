/*
 * Handles one download's response before it reaches Retrofit. When the server answers with a
 * redirect whose Location passes CheckUtils.isApkLink, the first response is closed, the same
 * request is re-sent to that URL, and the second response is returned as it is. A 206 response is
 * streamed through ProgressResponseBody, which feeds the optional progress callback, and its bytes
 * are appended to filePath. The body is then swapped, because the copy used up its stream. Each
 * instance is bound to a single file, so it belongs on a per-download client rather than a shared
 * one.
 */
package com.garnelin.request;

import com.garnelin.request.interfaces.IDownloadProgressCallback;
import com.garnelin.request.response.ProgressResponseBody;
import com.garnelin.request.utils.Logger;
import com.sdk.common.utils.CheckUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Apk 重定向Interceptor (只在下载请求使用 , 不能作为全局的Interceptor)
 *
 */
public final class ApkRedirectInterceptor implements Interceptor {

    /**
     * Every 206 body is appended here, so bytes already on disk stay and the new range lands after
     * them.
     */
    public final String filePath;
    /**
     * May be null; the progress lambda checks it before each report.
     */
    public final IDownloadProgressCallback progressCallback;
    /**
     * 是否是OkHttp3的低版本
     */
    public boolean okHttpLowerVersion = false;

    /**
     * init
     *
     * @param filePath         文件路径
     * @param fitLowerVersion  是否适配OkHttp3低版本
     * @param progressCallback 进度回调
     */
    public ApkRedirectInterceptor(String filePath, boolean fitLowerVersion, IDownloadProgressCallback progressCallback) {
        this.filePath = filePath;
        this.okHttpLowerVersion = fitLowerVersion;
        this.progressCallback = progressCallback;
    }

    @Override
    @SuppressWarnings("all")
    public final Response intercept(Chain chain) throws IOException {
        Logger.debug("Apk Redirect Interceptor");

        Request originalRequest = chain.request();
        Response response = chain.proceed(originalRequest);

        Logger.debug("Apk Redirect Interceptor , isRedirect : " + response.isRedirect());

        if (response.isRedirect()) {
            String redirectUrl = response.header("Location");
            Logger.debug("Apk Redirect Interceptor , redirectUrl : " + redirectUrl + " , isApkLink : " + CheckUtils.isApkLink(redirectUrl));
            if (CheckUtils.isApkLink(redirectUrl)) {
                // 关闭原始响应，避免资源泄漏
                response.close();
                // newBuilder keeps the method and headers, including any Range header, and swaps
                // only the URL, so the resume offset carries over to the new address.
                Request redirectRequest = originalRequest.newBuilder()
                        .url(redirectUrl)
                        .build();
                // 发起新请求到重定向的URL
                return chain.proceed(redirectRequest);
            }
        }

        // Only 206 Partial Content is written to disk; any other code, 200 included, is returned
        // without touching the file.
        int responseCode = response.code();
        // 处理 206 Partial Content 状态码
        if (responseCode == 206) {
            ResponseBody originalBody = response.body();
            Logger.debug("Apk Redirect Interceptor , OriginalBody : " + originalBody);
            if (originalBody != null) {
                // 创建 ProgressResponseBody 来包装原始的 ResponseBody
                ProgressResponseBody progressResponseBody = new ProgressResponseBody(originalBody, (progress, total) -> {
                    if (progressCallback != null) {
                        progressCallback.onProgress(progress, total);
                    }
                });
                Logger.debug("Apk Redirect Interceptor , ProgressResponseBody : " + progressResponseBody);

                // 将响应内容追加到目标文件中 (续传时Range从已有字节开始)
                File downloadedFile = new File(filePath);
                // 此处调用下载
                try (InputStream inputStream = progressResponseBody.byteStream();
                     OutputStream outputStream = Files.newOutputStream(downloadedFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    // The last read may fill only part of the buffer, so just bytesRead bytes are
                    // written on each pass.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                }


                // 创建一个新的响应体并替换原始响应体
                ResponseBody finalResponseBody = okHttpLowerVersion ? ResponseBody.create(null, originalBody.toString())
                        : ResponseBody.create(originalBody.toString(), null);
                // The flag picks the ResponseBody.create overload that matches the OkHttp3 version
                // in use; status and headers are kept.
                response = response.newBuilder()
                        .body(finalResponseBody)
                        .code(response.code())
                        .build();
            }
        }

        return response;
    }
}
