/*
 * Turns a form request's reply text into its state and data fields. It returns null instead of
 * throwing when the text is not JSON or has no object-valued state.
 */
package com.garnelin.request.response;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * 表单请求的返回: {"state":{"code":1,"message":".."},"data":..}
 */
public class FormResponse {

    public State state;
    public JsonElement data;

    public static class State {
        public int code;
        public String message;
    }

    /**
     * @param body 返回的文本
     * @return 解析结果, 不是该结构时为null
     */
    public FormResponse parse(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            // A reply without an object state is rejected here, so any returned result has a state
            // and toString can read state.code.
            if (!element.isJsonObject() || !element.getAsJsonObject().has("state")
                    || !element.getAsJsonObject().get("state").isJsonObject()) {
                return null;
            }
            return new Gson().fromJson(element, FormResponse.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "FormResponse{code=" + state.code + ", message=" + state.message + ", data=" + data + "}";
    }
}
