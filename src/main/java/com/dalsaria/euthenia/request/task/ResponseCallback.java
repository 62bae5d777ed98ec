/*
 * Generic in the Response subclass, so onSuccess receives the parsed type. A failure reports an
 * int code, a message and a cause.
 */
package com.dalsaria.euthenia.request.task;

import com.dalsaria.euthenia.core.remote.net.request.response.Response;

/**
 * 请求结果回调,在 {@link RequestParams#getCallbackExecutor()} 上执行
 */
public interface ResponseCallback<R extends Response> {
    void onSuccess(R response);

    void onFailure(int code, String message, Throwable throwable);
}
