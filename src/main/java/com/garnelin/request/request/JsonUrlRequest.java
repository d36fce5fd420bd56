/*
 * Posts a JSON body via ApiService.requestJsonUrl, using an OkHttp client and Retrofit instance
 * stored in this class's own static fields and shared by all its calls. The object is a singleton
 * from getInstance. init builds the client and Retrofit on its first call, and request must come
 * after it. request hands the call to RxJava and returns at once: the call runs on an io thread,
 * handleResponse maps the reply to Success or Failed on a computation thread, and errors are
 * routed to handleError.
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
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class JsonUrlRequest extends BaseRequest {
    public volatile static OkHttpClient client;
    public volatile static Retrofit retrofit;
    public volatile static JsonUrlRequest instance;

    /**
     * Creation is rechecked under the class lock, so concurrent first calls all get the same
     * object.
     */
    public static JsonUrlRequest getInstance() {
        if (instance == null) {
            synchronized (JsonUrlRequest.class) {
                if (instance == null) {
                    instance = new JsonUrlRequest();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context, String baseUrl) {
        super.init(context, baseUrl);
        // Once built, client and retrofit stay set, so a repeated init costs little but can't
        // switch to another baseUrl.
        if (client == null) {
            synchronized (JsonUrlRequest.class) {
                if (client == null) {
                    client = buildClient(context);
                }
            }
        }

        if (retrofit == null) {
            synchronized (JsonUrlRequest.class) {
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
        Logger.debug("Json Url Request url : "+path+" , Params : "+params+" , Header : "+headers);
        try {
            // The body is built first, so if createJsonBody throws, handleError runs before any
            // network work is scheduled.
            RequestBody jsonBody = createJsonBody(params);
            ApiService service = retrofit.create(ApiService.class);
            Observable<JsonResponse> responseObservable = service.requestJsonUrl(path, jsonBody, headers);
            responseObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .doOnNext(response -> handleResponse(callback, response))
                    .observeOn(Schedulers.io())
                    .onErrorComplete(throwable -> {
                        Logger.debug("Json Url onErrorComplete");
                        handleError(callback, throwable);
                        // Every error, from the call or from handleResponse, is logged, passed to
                        // handleError, then dropped so the stream completes.
                        return true;
                    })
                    .observeOn(Schedulers.io())
                    .subscribe();
        } catch (Exception e) {
            handleError(callback, e);
        }
    }

    private void handleResponse(IRequestCallback callback, JsonResponse response) {
        Logger.debug("Json Url 请求成功 , 响应数据：" + response);
        // A reply whose code is not 1 is still delivered, as Failed with its data and message;
        // null data becomes the string "null".
        if (response.code == 1) {
            postResult(RequestCode.Success, callback, String.valueOf(response.data), response.message);
        } else {
            postResult(RequestCode.Failed, callback, String.valueOf(response.data), response.message);
        }
    }

}
