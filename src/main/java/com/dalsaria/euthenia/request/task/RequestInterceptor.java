package com.dalsaria.euthenia.request.task;

/**
 * 请求拦截器,请求发出前由 {@link HttpTask} 依次调用
 */
public interface RequestInterceptor {
    void intercept(RequestParams<?> requestParams) throws Throwable;
}
