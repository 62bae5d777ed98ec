/*
 * Singleton holding the interceptor and response-listener lists shared by all requests. The
 * getters return the live lists, so an addition affects every later request. CopyOnWriteArrayList
 * lets any thread add entries while tasks iterate the lists, without
 * ConcurrentModificationException.
 */
package com.dalsaria.euthenia.request.task;

import com.dalsaria.euthenia.request.interceptor.DeviceInfoInterceptor;
import com.dalsaria.euthenia.request.interceptor.EncryptParamInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理请求拦截器与响应监听
 */
public final class RequestManager {
    private static final RequestManager INSTANCE = new RequestManager();

    /**
     * Interceptors run in list order, so anything added later runs after the two built-in ones.
     */
    private final List<RequestInterceptor> requestInterceptors = new CopyOnWriteArrayList<>();
    private final List<ResponseListener> responseListeners = new CopyOnWriteArrayList<>();

    private RequestManager() {
        // 先注入设备信息,再加密参数
        requestInterceptors.add(new DeviceInfoInterceptor());
        requestInterceptors.add(new EncryptParamInterceptor());
    }

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    public List<RequestInterceptor> getRequestInterceptors() {
        return requestInterceptors;
    }

    public List<ResponseListener> getResponseListeners() {
        return responseListeners;
    }
}
