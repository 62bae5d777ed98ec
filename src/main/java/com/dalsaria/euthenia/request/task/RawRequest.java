/*
 * Task that returns the raw status code and body text instead of a parsed response. It sends no
 * body, keeps the URL unchanged and skips every request interceptor, so parameters are neither
 * added nor encrypted. Statuses from 1 to 399 count as success.
 */
package com.dalsaria.euthenia.request.task;

import android.support.annotation.NonNull;

import com.dalsaria.euthenia.core.common.exception.RequestException;
import com.dalsaria.euthenia.core.remote.net.request.response.RawResponse;
import com.dalsaria.euthenia.core.remote.net.request.response.Response;

import java.net.HttpURLConnection;

/**
 * 获取原始数据
 */
public class RawRequest extends HttpTask {
    public RawRequest(@NonNull RequestParams requestParams) {
        super(requestParams);
    }

    @Override
    protected void buildBody(@NonNull StringBuilder sb) throws Throwable {

    }

    @Override
    protected @NonNull
    String buildUrl(@NonNull String url) throws Throwable {
        return url;
    }

    /**
     * Overridden as empty, so the global interceptors never run for raw requests.
     */
    @Override
    protected void beforeRequest() throws Throwable {
    }

    @Override
    protected Response parseResponse(HttpURLConnection connection, int code) throws Throwable {
        return readResult(connection, code);
    }

    protected RawResponse readResult(HttpURLConnection connection, int code) throws Throwable {
        // createResponse must return a RawResponse for requests run through this task. Otherwise
        // the cast throws, and the error is reported as a failure.
        RawResponse response = (RawResponse) request.createResponse();
        // Codes 1 to 399 pass, including 204 and redirects that were not followed. Codes 0 or
        // below, such as the -1 returned for an invalid status line, and 400 or above throw.
        if (code <= 0 || code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new RequestException(
                    "ResponseCode: " + code
                            + ", errorStream: " + readStream(connection.getErrorStream()).toString()
                            + ", request: " + request, null);
        }
        response.setCode(code);
        StringBuilder inputContent = readStream(connection.getInputStream());
        // The error stream is also read on success; when it is null the error body is empty.
        StringBuilder errorContent = readStream(connection.getErrorStream());
        response.setBody(inputContent.toString());
        response.setErrorBody(errorContent.toString());
        return response;
    }
}
