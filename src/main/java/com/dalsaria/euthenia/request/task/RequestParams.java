/*
 * Describes one request: method, URL, headers, flags, callback and parameters in two stages.
 * Parameters added by the caller go into params and the JSON maps, and the values actually sent
 * are written into requestParams. RequestDispatcher.execute calls setDispatcher, which links the
 * object to its task so retry can run it again, and setUrl can change the URL before that. Every
 * map is a TreeMap, so keys iterate in sorted order and a null key throws.
 */
package com.dalsaria.euthenia.request.task;

import android.os.Handler;
import android.os.Looper;

import com.dalsaria.euthenia.core.remote.net.request.response.Response;
import com.dalsaria.euthenia.core.remote.schedule.dispatcher.RequestDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.TreeMap;

/**
 * 请求参数:地址、方式、超时、请求头、回调以及待发送的参数
 */
public class RequestParams<R extends Response> {
    public static final String GET = "Get";
    public static final String POST = "Post";

    /**
     * 15,000 is used for both the connect and the read timeout, and neither can be changed.
     */
    private static final int TIMEOUT = 15 * 1000;

    private final Class<R> responseClass;
    private final String method;
    private String url;
    private final ResponseCallback<R> callback;
    /**
     * Bound to the main looper when the object is built, so it can be constructed on a thread that
     * has no looper.
     */
    private final Handler callbackExecutor = new Handler(Looper.getMainLooper());
    private final TreeMap<String, String> headers = new TreeMap<>();

    private boolean switchable;
    private boolean dualAddress;
    private boolean secretEncrypt;
    private boolean keyEncrypt;

    /**
     * 拦截器处理前的参数
     */
    private final TreeMap<String, String> params = new TreeMap<>();
    /**
     * JSON parameters are kept apart from the string ones. putRequestParam turns them into text
     * with toString.
     */
    private final TreeMap<String, JSONObject> jsonObjectParams = new TreeMap<>();
    private final TreeMap<String, JSONArray> jsonArrayParams = new TreeMap<>();
    /**
     * 实际发送的参数
     */
    private final TreeMap<String, String> requestParams = new TreeMap<>();

    /**
     * Null until setDispatcher runs.
     */
    private HttpTask<?> task;
    private RequestDispatcher dispatcher;

    /**
     * @param method {@link #GET} 或 {@link #POST}
     */
    public RequestParams(Class<R> responseClass, String method, String url, ResponseCallback<R> callback) {
        this.responseClass = responseClass;
        this.method = method;
        this.url = url;
        this.callback = callback;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public int getConnectTimeout() {
        return TIMEOUT;
    }

    public int getReadTimeout() {
        return TIMEOUT;
    }

    public TreeMap<String, String> getHeaders() {
        return headers;
    }

    public ResponseCallback<R> getCallback() {
        return callback;
    }

    public Handler getCallbackExecutor() {
        return callbackExecutor;
    }

    /**
     * Needs a no-argument constructor that is accessible; otherwise newInstance throws.
     */
    public R createResponse() throws Exception {
        return responseClass.newInstance();
    }

    /**
     * 主域名请求失败时是否切换到备用域名重试
     */
    public boolean isSwitchable() {
        return switchable;
    }

    /**
     * Each setter returns this, e.g. new RequestParams<>(...).setSwitchable(true).addParam("page",
     * 2).
     */
    public RequestParams<R> setSwitchable(boolean switchable) {
        this.switchable = switchable;
        return this;
    }

    public boolean isDualAddress() {
        return dualAddress;
    }

    public RequestParams<R> setDualAddress(boolean dualAddress) {
        this.dualAddress = dualAddress;
        return this;
    }

    /**
     * 注入设备信息并以 secret 加密参数
     */
    public boolean needSecretEncrypt() {
        return secretEncrypt;
    }

    public RequestParams<R> setSecretEncrypt(boolean secretEncrypt) {
        this.secretEncrypt = secretEncrypt;
        return this;
    }

    /**
     * 以固定密钥加密参数
     */
    public boolean needKeyEncrypt() {
        return keyEncrypt;
    }

    public RequestParams<R> setKeyEncrypt(boolean keyEncrypt) {
        this.keyEncrypt = keyEncrypt;
        return this;
    }

    public RequestParams<R> addParam(String key, String value) {
        // A repeated key replaces the earlier value.
        params.put(key, value);
        return this;
    }

    public RequestParams<R> addParam(String key, int value) {
        // Example: addParam("page", 2) stores "2".
        return addParam(key, String.valueOf(value));
    }

    public TreeMap<String, String> getParams() {
        return params;
    }

    public TreeMap<String, JSONObject> getJsonObjectParams() {
        return jsonObjectParams;
    }

    public TreeMap<String, JSONArray> getJsonArrayParams() {
        return jsonArrayParams;
    }

    public void putRequestParam(String key, String value) {
        // A repeated key replaces the earlier value. A JSONObject passes through its toString
        // first, e.g. {"a":1}.
        requestParams.put(key, value);
    }

    public void putRequestParam(String key, JSONObject value) {
        putRequestParam(key, value.toString());
    }

    public void putRequestParam(String key, JSONArray value) {
        putRequestParam(key, value.toString());
    }

    public TreeMap<String, String> getRequestParams() {
        return requestParams;
    }

    public void setDispatcher(HttpTask<?> task, RequestDispatcher dispatcher) {
        this.task = task;
        this.dispatcher = dispatcher;
    }

    /**
     * 经原分发者再次执行请求
     */
    public void retry() {
        // Throws NullPointerException if setDispatcher has not run, that is, if the request never
        // went through RequestDispatcher.execute.
        task.dispatch(dispatcher);
    }

    @Override
    public String toString() {
        // Shows only the parameters to be sent, e.g. "Post <url> {a=1, b=2}"; params added by the
        // caller do not appear.
        return method + " " + url + " " + requestParams;
    }
}
