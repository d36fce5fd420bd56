/*
 * Turns the unified reply text into code, message and data. It returns null rather than throwing
 * when the text is not a JSON object or has no primitive code.
 */
package com.garnelin.request.response;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 统一的Json返回: {"code":1,"message":"..","data":..}
 */
public class JsonResponse {

    public int code;
    public String message;
    public JsonElement data;

    /**
     * @param body 返回的文本
     * @return 解析结果, 不是该结构时为null
     */
    public JsonResponse parse(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            // Only a primitive code can fill the int field; a non-numeric one such as "x" still
            // fails inside fromJson and ends in the catch below.
            if (!object.has("code") || !object.get("code").isJsonPrimitive()) {
                return null;
            }
            return new Gson().fromJson(object, JsonResponse.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "JsonResponse{code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
