package com.garnelin.request.models.service;

import com.garnelin.request.response.FormResponse;
import com.garnelin.request.response.JsonResponse;

import io.reactivex.rxjava3.core.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface ApiService {

    /**
     * POST JSON to a full url
     */
    @POST
    Observable<JsonResponse> requestJsonUrl(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    /**
     * POST JSON to a path under the base url
     */
    @POST("{path}")
    Observable<JsonResponse> requestJsonPath(@Path(value = "path", encoded = true) String path, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    /**
     * POST a form to a path under the base url
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<FormResponse> requestFormUrl(@Path(value = "path", encoded = true) String path, @FieldMap Map<String, String> fields, @HeaderMap Map<String, String> headers);
}
