/*
 * Because this class extends Response, parse can also fill these three fields from JSON keys named
 * code, body and errorBody.
 */
package com.dalsaria.euthenia.core.remote.net.request.response;

/**
 * 原始响应:状态码、响应体与错误流内容
 */
public class RawResponse extends Response {
    private int code;
    private String body;
    private String errorBody;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }
}
