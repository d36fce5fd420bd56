/*
 * Shared base for request classes. It holds the application context in a static field, builds
 * OkHttpClient instances, turns failures into user-facing messages and posts results to the main
 * thread. init must run first, because it sets the context and reads the OkHttp3 compatibility
 * flag that createJsonBody and subclass interceptors rely on. buildClient starts from
 * createClientBuilder, which subclasses may override. It then adds logging, the subclass's
 * interceptors from getInterceptors, a default BaseInterceptor when no ContentTypeInterceptor is
 * present, and fixed timeouts.
 */
package com.garnelin.request.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garnelin.request.BaseInterceptor;
import com.garnelin.request.ContentTypeInterceptor;
import com.garnelin.request.LogInterceptor;
import com.garnelin.request.interfaces.IRequestCallback;
import com.garnelin.request.models.RequestCode;
import com.garnelin.request.utils.Logger;
import com.garnelin.request.utils.MainThreadHandler;
import com.sdk.common.utils.MetaDataUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.HttpException;

public abstract class BaseRequest {

    /**
     * Static, so one init call sets it for every subclass instance, and the last init wins.
     */
    public static volatile Context context;
    /**
     * 是否是OkHttp3的低版本
     */
    public boolean fitOkHttpLowerVersion = false;

    /**
     * init
     *
     * @param context - context
     * @param baseUrl - 域名
     */
    public void init(Context context, String baseUrl) {
        BaseRequest.context = context;
        // Looks up the OkHttpFitLowerVersion meta-data entry, with false passed as the default.
        fitOkHttpLowerVersion = MetaDataUtils.loadMetaDataValue(BaseRequest.context, "OkHttpFitLowerVersion", false);
        Logger.debug("Base Request Init , 是否适配OkHttp3低版本 : " + fitOkHttpLowerVersion);
    }

    /**
     * build okhttpClient
     *
     * @param context context
     * @return {@link OkHttpClient}
     */
    @SuppressWarnings("all")
    public final OkHttpClient buildClient(Context context) {
        OkHttpClient.Builder builder = createClientBuilder();

        // Added first, so logging comes ahead of every other application interceptor in the chain.
        builder.addInterceptor(new LogInterceptor(context));

        List<Interceptor> interceptors = getInterceptors();
        Logger.debug("Base Interceptors : " + interceptors);
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }

        // add 默认的Interceptor
        boolean hasSetContentTypeInterceptor = false;
        // The class is compared exactly, so only a ContentTypeInterceptor itself counts; when none
        // is found, BaseInterceptor is appended last as the default.
        for (Interceptor interceptor : builder.interceptors()) {
            if (interceptor.getClass().equals(ContentTypeInterceptor.class)) {
                hasSetContentTypeInterceptor = true;
                break;
            }
        }
        if (!hasSetContentTypeInterceptor) {
            builder.addInterceptor(new BaseInterceptor());
        }
        Logger.debug("Builder Interceptors : " + builder.interceptors());

        // Connect, read and write each time out after 10 seconds, overriding any values set in
        // createClientBuilder.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);

        return builder.build();
    }

    /**
     * 返回Interceptor列表
     *
     * @return List
     */
    public abstract List getInterceptors();

    /**
     * Create the client builder that will be used to build the OkHttp3 interceptors and timeout values
     *
     * @return the {@link OkHttpClient.Builder}
     */
    public OkHttpClient.Builder createClientBuilder() {
        // These base defaults turn off connection retries and both plain and HTTPS redirect
        // following; DownloadRequest turns them back on.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(false);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        return builder;
    }

    /**
     * @param callback 回调
     * @param error    异常信息
     */
    @SuppressWarnings("all")
    public static void handleError(IRequestCallback callback, Throwable error) {
        String errorMsg = null;
        // An HttpException keeps its own message. Only when that message is empty is one chosen
        // from the status code: 404 gives "[404][资源不存在]", and 502 falls to the default text.
        if (error instanceof HttpException) {
            HttpException httpException = (HttpException) error;
            int responseCode = httpException.code();
            errorMsg = httpException.message();

            if (TextUtils.isEmpty(errorMsg)) {
                switch (responseCode) {
                    case 400:
                        errorMsg = "[" + responseCode + "][请求参数错误，请检查输入的数据]";
                        break;
                    case 401:
                        errorMsg = "[" + responseCode + "][未授权，需要用户进行登录或者重新登录]";
                        break;
                    case 403:
                        errorMsg = "[" + responseCode + "][未授权，禁止访问]";
                        break;
                    case 404:
                        errorMsg = "[" + responseCode + "][资源不存在]";
                        break;
                    case 500:
                        errorMsg = "[" + responseCode + "][服务器内部错误]";
                        break;
                    default:
                        errorMsg = "[" + responseCode + "][请求错误,请联系客服]";
                        break;
                }
            }

            Logger.error("HTTP 异常 , 返回码 : " + responseCode + " , 提示 : " + errorMsg);
        } else if (error instanceof IOException) {
            // Any I/O failure, such as a timeout or a lost connection, maps to a fixed
            // network-error message.
            Logger.error("网络异常", error);
            errorMsg = "[网络异常]";
        } else {
            // Any other throwable embeds its own message, so a Throwable made with "x" yields
            // "[其他异常][x]".
            errorMsg = "[其他异常][" + error.getMessage() + "]";
            Logger.error("其他异常", error);
        }

        // Failures always go out as RequestCode.Failed with an empty position, through postResult.
        postResult(RequestCode.Failed, callback, "", errorMsg);
    }

    /**
     * postResult
     *
     * @param code     返回错误码
     * @param callback 回调
     * @param position 位置
     * @param message  返回的message
     */
    @SuppressWarnings("all")
    public static void postResult(RequestCode code, IRequestCallback callback, String position, String message) {
        // Callbacks run through the main-thread handler rather than inline; a code other than
        // Success or Failed invokes neither callback method.
        MainThreadHandler.post(() -> {
            switch (code) {
                case Success:
                    callback.onSuccess(code, message, position);
                    break;
                case Failed:
                    callback.onFailed(code, message);
                    break;
            }
        });
    }

    @SuppressWarnings("all")
    public final RequestBody createJsonBody(String params) {
        RequestBody requestBody = null;
        // On Android O and above MediaType.get is used, which throws on a malformed type; below O,
        // MediaType.parse is used, which returns null instead. The flag then picks the older
        // create(MediaType, String) form or the Companion create(String, MediaType) form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (fitOkHttpLowerVersion) {
                requestBody = RequestBody.create(MediaType.get("application/json;charset=utf-8"),
                params);
            } else {
                requestBody = RequestBody.Companion.create(params,
                        MediaType.Companion.get("application/json;charset=utf-8"));
            }
        } else {
            if (fitOkHttpLowerVersion) {
                requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                params);
            } else {
                requestBody = RequestBody.Companion.create(params,
                        MediaType.Companion.parse("application/json;charset=utf-8"));
            }
        }

        return requestBody;
    }

    /**
     * Checks client and server certificate chains by handing every call to the platform's default
     * X509 trust manager, which is loaded once per instance.
     */
    public static class TrustAllManager implements X509TrustManager {
        private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager.getAcceptedIssuers();
        }

        /**
         * Initialising the factory with a null KeyStore selects the system's default trust store.
         * The first X509TrustManager returned is used, and failure to get one throws
         * IllegalStateException.
         */
        private static X509TrustManager loadPlatformTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        return (X509TrustManager) trustManager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to load platform trust manager", e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }
    }

    /**
     * Hostname checks go to HttpsURLConnection's current default verifier on every call.
     */
    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
