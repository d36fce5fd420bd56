/*
 * Sends form-encoded requests through an OkHttp client and Retrofit instance kept in this class's
 * own static fields, separate from those of the other request classes. A caller takes the
 * singleton from getInstance, calls init with a context and base URL, then calls request. request
 * returns at once and answers later through the callback: the call runs on an io thread, and the
 * reply becomes a Success or Failed result on a computation thread. Errors from any step go to
 * handleError instead.
 */
package com.garnelin.request.request;

import android.content.Context;

import com.garnelin.request.ContentTypeInterceptor;
import com.garnelin.request.FormResponseInterceptor;
import com.garnelin.request.interfaces.IRequestCallback;
import com.garnelin.request.models.RequestCode;
import com.garnelin.request.models.service.ApiService;
import com.garnelin.request.response.FormResponse;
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

public class FormRequest extends BaseRequest {
    public volatile static OkHttpClient client;
    public volatile static Retrofit retrofit;

    public volatile static FormRequest instance;
    /**
     * Double-checked locking: the volatile field lets the unlocked check see a fully built object,
     * and the recheck under the lock stops two threads from each creating one.
     */
    public static FormRequest getInstance() {
        if (instance == null) {
            synchronized (FormRequest.class) {
                if (instance == null) {
                    instance = new FormRequest();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context, String baseUrl) {
        super.init(context, baseUrl);
        // Client and Retrofit are built only while still null, so a later init with another
        // baseUrl keeps the first one's Retrofit.
        if (client == null) {
            synchronized (FormRequest.class) {
                if (client == null) {
                    client = buildClient(context);
                }
            }
        }

        if (retrofit == null) {
            synchronized (FormRequest.class) {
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
            interceptors.add(new ContentTypeInterceptor("application/x-www-form-urlencoded"));
            interceptors.add(new FormResponseInterceptor(fitOkHttpLowerVersion));
            return interceptors;
        } catch (Exception e) {
            Logger.error(e);
            return Collections.emptyList();
        }
    }

    public void request(String path, Map<String,String> params, Map<String,String> headers, IRequestCallback callback) {
        Logger.debug("Form Url Request url : "+path+" , Params : "+params+" , Header : "+headers);
        try {
            // Before init, retrofit is null and this line throws; the catch below reports that
            // through handleError.
            ApiService service = retrofit.create(ApiService.class);
            Observable<FormResponse> responseObservable = service.requestFormUrl(path, params, headers);
            // An exception thrown by handleResponse travels down this chain like a failed call and
            // reaches onErrorComplete.
            responseObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .doOnNext(response -> handleResponse(callback, response))
                    .observeOn(Schedulers.io())
                    .onErrorComplete(throwable -> {
                        Logger.debug("Form Url onErrorComplete");
                        handleError(callback, throwable);
                        // Returning true drops every error once handleError has run, so the plain
                        // subscribe ends normally.
                        return true;
                    })
                    .observeOn(Schedulers.io())
                    .subscribe();
        } catch (Exception e) {
            handleError(callback, e);
        }
    }

    private void handleResponse(IRequestCallback callback, FormResponse response) {
        Logger.debug("Form Url 请求成功，响应数据 : "+ response);
        // Only state code 1 counts as Success; every other code is Failed. A missing data becomes
        // the text "null".
        if (response.state.code == 1) {
            postResult(RequestCode.Success, callback, String.valueOf(response.data), response.state.message);
        } else {
            postResult(RequestCode.Failed, callback, String.valueOf(response.data), response.state.message);
        }
    }
}
