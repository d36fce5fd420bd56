/*
 * Posts JSON text to a path through this class's own static OkHttp client and Retrofit instance,
 * built on the first init and reused by every later request. A caller gets the singleton and calls
 * init with a context and base URL, then request. request turns the text into a body with
 * createJsonBody and hands the call to ApiService.requestJsonPath, running it on an io thread. The
 * reply's top-level code picks Success or Failed on a computation thread, and errors from any
 * step, body creation included, end in handleError.
 */
package com.garnelin.request.request;

import android.content.Context;

import com.garnelin.request.ContentTypeInterceptor;
import com.garnelin.request.JsonResponseInterceptor;
import com.garnelin.request.interfaces.IRequestCallback;
import com.garnelin.request.models.RequestCode;
import com.garnelin.request.models.service.ApiService;
import com.garnelin.request.response.JsonResponse;
import com.garnelin.request.utils.Logger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class JsonPathRequest extends BaseRequest {
    public volatile static OkHttpClient client;
    public volatile static Retrofit retrofit;
    public volatile static JsonPathRequest instance;

    /**
     * The volatile field and the second check under the class lock let concurrent first calls
     * share one instance.
     */
    public static JsonPathRequest getInstance() {
        if (instance == null) {
            synchronized (JsonPathRequest.class) {
                if (instance == null) {
                    instance = new JsonPathRequest();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context, String baseUrl) {
        super.init(context, baseUrl);
        // Each field is set only while null, so only the first init's baseUrl reaches Retrofit,
        // though every call still runs super.init.
        if (client == null) {
            synchronized (JsonPathRequest.class) {
                if (client == null) {
                    client = buildClient(context);
                }
            }
        }

        if (retrofit == null) {
            synchronized (JsonPathRequest.class) {
                if (retrofit == null) {
                    retrofit = new Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .client(client)
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                            .build();
                }
            }
        }
    }

    @Override
    public final List getInterceptors() {
        List<Interceptor> interceptors;
        try {
            interceptors = new ArrayList<>();
            interceptors.add(new ContentTypeInterceptor("application/json;charset=utf-8"));
            interceptors.add(new JsonResponseInterceptor(fitOkHttpLowerVersion));
            return interceptors;
        } catch (Exception e) {
            Logger.error(e);
            return Collections.emptyList();
        }
    }

    public void request(String path, String params, Map<String, String> headers, IRequestCallback callback) {
        Logger.debug("Json Request path : "+path+" , Params : "+params+" , Header : "+headers);
        try {
            ApiService service = retrofit.create(ApiService.class);
            // createJsonBody runs inside the try, so an exception while building the body goes to
            // handleError rather than to the caller.
            Observable<JsonResponse> responseObservable = service.requestJsonPath(path, createJsonBody(params), headers);
            responseObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .doOnNext(response -> handleResponse(callback, response))
                    .observeOn(Schedulers.io())
                    .onErrorComplete(throwable -> {
                        Logger.debug("Json Path onErrorComplete");
                        handleError(callback, throwable);
                        // Swallowing the error keeps it from the handler-less subscribe;
                        // handleError is the only way the caller hears of it.
                        return true;
                    })
                    .observeOn(Schedulers.io())
                    .subscribe();
        } catch (Exception e) {
            handleError(callback, e);
        }
    }

    private void handleResponse(IRequestCallback callback, JsonResponse response) {
        Logger.debug("Json Path 请求成功 , 响应数据 : " + response);
        // Only code 1 is Success; data passes through String.valueOf, so null data arrives as
        // "null", and message passes unchanged.
        if (response.code == 1) {
            postResult(RequestCode.Success, callback, String.valueOf(response.data), response.message);
        } else {
            postResult(RequestCode.Failed, callback, String.valueOf(response.data), response.message);
        }
    }
}
