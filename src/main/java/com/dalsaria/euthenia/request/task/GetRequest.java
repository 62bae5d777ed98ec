/*
 * GET task that sends no body and appends the final string request parameters to the URL as a
 * query string.
 */
package com.dalsaria.euthenia.request.task;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.dalsaria.euthenia.core.remote.net.request.response.Response;

import java.util.Map;
import java.util.TreeMap;

/**
 * GET 方式
 */
public class GetRequest<R extends Response> extends HttpTask<R> {
    /**
     * Left empty because doRequest writes a body only for POST; GET parameters travel in the URL.
     */
    @Override
    protected void buildBody(@NonNull StringBuilder sb) throws Throwable {

    }

    public GetRequest(@NonNull RequestParams<R> request) {
        super(request);
    }

    @Override
    protected @NonNull
    String buildUrl(@NonNull String url) throws Throwable {
        TreeMap<String, String> params = getRequest().getRequestParams();
        // With no parameters the URL is returned exactly as given.
        if (params != null && !params.isEmpty()) {
            Uri.Builder uriBuilder = Uri.parse(url)
                    .buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // appendQueryParameter encodes each key and value and keeps any query already in
                // the URL. TreeMap order sorts keys, so b=2 and a=1 become ?a=1&b=2.
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = uriBuilder.build().toString();
        }
        return url;
    }
}
