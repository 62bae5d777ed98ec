/*
 * Hook registered in RequestManager's listener list, receiving each request together with its
 * parsed response.
 */
package com.dalsaria.euthenia.request.task;

import com.dalsaria.euthenia.core.remote.net.request.response.Response;

/**
 * 响应监听,每个解析成功的响应都会通知
 */
public interface ResponseListener {
    void onResponse(RequestParams<?> request, Response response);
}
