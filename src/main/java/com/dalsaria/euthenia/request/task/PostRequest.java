/*
 * POST task that leaves the URL as given and writes the request parameters as a form-encoded body.
 */
package com.dalsaria.euthenia.request.task;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.dalsaria.euthenia.core.remote.net.request.response.Response;

import java.util.Map;
import java.util.TreeMap;

/**
 * POST 方式
 */
public class PostRequest<R extends Response> extends HttpTask<R> {
    @Override
    protected @NonNull
    String buildUrl(@NonNull String url) throws Throwable {
        return url;
    }

    public PostRequest(@NonNull RequestParams<R> requestParams) {
        super(requestParams);
    }

    @Override
    protected void buildBody(@NonNull StringBuilder sb) throws Throwable {
        TreeMap<String, String> params = getRequest().getRequestParams();
        // With no parameters nothing is appended, and doRequest sends an empty body.
        if (params != null && !params.isEmpty()) {
            // Uri.Builder is used only to encode the pairs. getEncodedQuery gives, for example,
            // a=1&b=x%20y, with keys in TreeMap order and no leading "?".
            Uri.Builder urlBuilder = new Uri.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            sb.append(urlBuilder.build().getEncodedQuery());
        }
    }
}
