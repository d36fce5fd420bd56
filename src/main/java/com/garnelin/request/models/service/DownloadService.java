package com.garnelin.request.models.service;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Url;

public interface DownloadService {

    /**
     * HEAD request, the size is read from its Content-Length header
     */
    @HEAD
    Observable<Response<Void>> getDownloadFileSize(@Url String url);

    /**
     * @param range "bytes=start-end"
     */
    @GET
    Observable<ResponseBody> downloadFile(@Header("Range") String range, @Url String url);
}
