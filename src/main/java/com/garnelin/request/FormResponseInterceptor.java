/*
 * Checks that responses to requests with a body parse as a form-style FormResponse, and logs the
 * raw text when parsing yields null. The body is read in full as a string, then the response is
 * rebuilt around that same string, so callers still receive the content. Parsing never changes or
 * rejects the response.
 */
package com.garnelin.request;

import com.garnelin.request.response.FormResponse;
import com.garnelin.request.utils.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 返回的是表单格式
 *
 */
public final class FormResponseInterceptor implements Interceptor {

    /**
     * 是否是OkHttp3的低版本
     */
    public boolean okHttpLowerVersion = false;

    /**
     * init
     *
     * @param fitLowerVersion 是否适配OkHttp3低版本
     */
    public FormResponseInterceptor(boolean fitLowerVersion) {
        this.okHttpLowerVersion = fitLowerVersion;
    }

    @Override
    @SuppressWarnings("all")
    public final Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Requests without a body skip the check and get the plain response.
        if (null == originalRequest.body()) {
            return chain.proceed(originalRequest);
        }

        // 获取原始响应
        Response response = chain.proceed(originalRequest);

        try {
            ResponseBody originalBody = response.body();
            if (null != originalBody) {
                int responseCode = response.code();
                // string() drains the body, which can be read only once, so a new body is built
                // from this copy.
                String body = originalBody.string();
                FormResponse formResponse = new FormResponse().parse(body);
                if (formResponse == null) {
                    Logger.error("返回数据结构异常 , " + body);
                }
                // 创建一个新的响应体并替换原始响应体
                ResponseBody finalResponseBody = okHttpLowerVersion ? ResponseBody.create(null, body)
                        : ResponseBody.create(body, null);

                return response.newBuilder()
                        .body(finalResponseBody)
                        .code(responseCode)
                        .build();
            }
        } catch (Exception ex) {
            // Any exception, including one from parsing, is logged and the original response is
            // returned.
            Logger.error("FormResponseInterceptor , intercept Error", ex);
        }

        return response;
    }
}
