/*
 * Hands each request to the rest of the chain unchanged and returns whatever response comes back
 * from it.
 */
package com.garnelin.request;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 默认Interceptor: 请求原样发出 (没有设置ContentTypeInterceptor时添加)
 */
public class BaseInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
