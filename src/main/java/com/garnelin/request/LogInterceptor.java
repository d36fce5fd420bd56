/*
 * Logs each HTTP exchange through Logger as one block of text. If HttpLoggingInterceptor can be
 * loaded, it does the work at BODY level with Authorization redacted, and appendLogChunks gathers
 * its line-by-line messages per thread until the response ends. Otherwise intercept builds the
 * block itself from the request line, headers and body and from the response code, message and
 * headers. Both paths cut long lines into 3000-character pieces and URL-decode the block before
 * logging.
 */
package com.garnelin.request;

import android.content.Context;
import android.text.TextUtils;

import com.garnelin.request.utils.Logger;
import com.sdk.common.utils.ClassUtils;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

/**
 * 日志Interceptor
 *
 */
public final class LogInterceptor implements Interceptor {

    /**
     * Log Interceptor, only for debug
     */
    public HttpLoggingInterceptor loggingInterceptor = null;

    /**
     * init
     *
     * @param context context
     */
    public LogInterceptor(Context context) {
        // This check fixes which path intercept takes for the life of the instance.
        if (ClassUtils.getInstance().loadClass(context, "okhttp3.logging.HttpLoggingInterceptor") != null) {
            // One buffer per thread: a call logs all its lines on the thread that runs it.
            ThreadLocal<StringBuilder> buffer = ThreadLocal.withInitial(StringBuilder::new);
            loggingInterceptor = new HttpLoggingInterceptor(message -> appendLogChunks(buffer.get(), message));
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            loggingInterceptor.redactHeader("Authorization");
        }
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        if (loggingInterceptor != null) {
            return loggingInterceptor.intercept(chain);
        }

        StringBuilder buffer = new StringBuilder();
        Request request = chain.request();
        buffer.append("Request : ").append(request.url());
        buffer.append("\nMethod : ").append(request.method());
        buffer.append("\nHeaders : ").append(request.headers());
        buffer.append("\n");

        if (request.body() != null) {
            Buffer requestBuffer = new Buffer();
            // writeTo copies the request body into an in-memory buffer so it can be read as UTF-8
            // text for the log.
            request.body().writeTo(requestBuffer);
            String body = requestBuffer.readUtf8();
            for (String str : body.split("\n")) {
                // A 7000-character line is logged as pieces of 3000, 3000 and 1000 characters.
                while (str.length() > 3000) {
                    buffer.append(str.substring(0, 3000)).append("\n");
                    str = str.substring(3000);
                }

                buffer.append(str).append("\n");
            }
        }

        Response response = chain.proceed(request);

        buffer.append("Response : ").append(response.code());
        buffer.append("\nMethod : ").append(response.message());
        buffer.append("\nHeaders : ").append(response.headers());
        buffer.append("\n");

        if (response.body() != null) {
            // Response Body 只能读取一次 , 再次读取时会获取不到值
            String body = response.body().toString();
            for (String str : body.split("\n")) {
                while (str.length() > 3000) {
                    buffer.append(str.substring(0, 3000)).append("\n");
                    str = str.substring(3000);
                }

                buffer.append(str).append("\n");
            }
        }

        String showInfo;
        try {
            // URLDecoder throws on a malformed escape such as a lone %, and then the raw text is
            // logged; decoding also turns + into spaces.
            showInfo = URLDecoder.decode(buffer.toString(), "UTF-8");
        } catch (Exception e) {
            showInfo = buffer.toString();
        }

        Logger.debug(showInfo);

        return response;
    }

    /**
     * 添加日志chunks
     *
     * @param buffer buffer
     * @param message 原始输入message
     */
    private void appendLogChunks(StringBuilder buffer, String message) {
        // A line starting with "--> " but not "--> END" opens a new request, so the thread's
        // buffer is cleared of the previous exchange.
        if (message.startsWith("--> ") && !message.startsWith("--> END")) {
            buffer.setLength(0);
        }

        for (String str : message.split("\n")) {
            while (str.length() > 3000) {
                buffer.append(str.substring(0, 3000)).append("\n");
                str = str.substring(3000);
            }

            if (!TextUtils.isEmpty(str)) {
                buffer.append(str).append("\n");
            }
        }

        // "<-- END HTTP" closes the response, so the gathered block is logged once here.
        if (message.startsWith("<-- END HTTP")) {
            String showInfo;
            try {
                showInfo = URLDecoder.decode(buffer.toString(), "UTF-8");
            } catch (Exception e) {
                showInfo = buffer.toString();
            }

            Logger.debug(showInfo);
        }
    }
}
