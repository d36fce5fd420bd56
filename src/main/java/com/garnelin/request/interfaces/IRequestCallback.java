package com.garnelin.request.interfaces;

import com.garnelin.request.models.RequestCode;

/**
 * 请求回调, 在主线程回调
 */
public interface IRequestCallback {

    /**
     * @param code    返回码
     * @param message 返回的message
     * @param data    返回的data (JSON文本)
     */
    void onSuccess(RequestCode code, String message, String data);

    /**
     * @param code    返回码
     * @param message 错误信息
     */
    void onFailed(RequestCode code, String message);
}
