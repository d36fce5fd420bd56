/*
 * Adds content-type, charset and language headers to each request that has a body and forces that
 * request to the network, bypassing any cache; requests without a body, such as GET, pass on
 * untouched.
 */
package com.garnelin.request;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * contentType拦截器
 *
 */
@SuppressWarnings("ALL")
public final class ContentTypeInterceptor extends BaseInterceptor {
    public final String contentType;

    /**
     * init
     *
     * @param contentType contentType
     */
    public ContentTypeInterceptor(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody requestBody = request.body();
        if (null == requestBody) {
            return chain.proceed(request);
        }

        // addHeader appends rather than replaces, so a Content-Type already on the request stays
        // and this value is added beside it.
        request = request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK)
                .addHeader("Content-Type", contentType)
                .addHeader("Accept-Charset", "utf-8")
                .addHeader("Accept-Language", "zh-CN")
                .addHeader("contentType", "utf-8").build();

        return chain.proceed(request);
    }
}
