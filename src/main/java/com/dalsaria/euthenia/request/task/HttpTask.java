/*
 * Runnable base class for one HTTP call described by a RequestParams. A dispatcher runs it, and
 * run calls doRequest. doRequest applies the registered request interceptors, asks the subclass
 * for the URL and body, opens the connection, sends, and parses the reply into the request's
 * response type. The result or error is posted to the request's callback on its callback executor.
 * A failure on a primary-domain URL of a switchable request instead rewrites the URL to the
 * fallback domain and retries.
 */
package com.dalsaria.euthenia.request.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.dalsaria.euthenia.core.common.exception.RequestException;
import com.dalsaria.euthenia.request.url.UrlConfig;
import com.dalsaria.euthenia.core.remote.net.request.response.Response;

import com.dalsaria.euthenia.core.remote.schedule.dispatcher.RequestDispatcher;
import com.dalsaria.euthenia.util.IoUtils;
import com.dalsaria.euthenia.util.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpTask 请求基类，派生类需要实现：
 * {@link HttpTask#buildUrl(String)} 用于定制化 URL 格式
 * {@link HttpTask#buildBody(StringBuilder)} 用于定制化 HTTP body
 * 参数拦截器使用此类进行分发,
 * 修改接口地址请查看类：{@link UrlConfig}
 *
 */
public abstract class HttpTask<R extends Response> implements Runnable {

    private static final String TAG = HttpTask.class.getSimpleName();

    /**
     * Shared with the interceptors, which change its parameter maps, and with the domain switch,
     * which rewrites its URL.
     */
    @NonNull
    protected RequestParams<R> request;

    public @NonNull
    RequestParams<R> getRequest() {
        return request;
    }

    public HttpTask(@NonNull RequestParams<R> request) {
        this.request = request;
    }

    /**
     * 分发方法
     *
     * @param dispatcher 将当前task交由dispatcher执行
     */
    public void dispatch(RequestDispatcher dispatcher) {
        // The dispatcher receives this task as a Runnable, so the thread it chooses does the
        // blocking network work.
        dispatcher.execute(this);
    }

    @Override
    public void run() {
        try {
            // Anything thrown by doRequest, including interceptor, connection and parse errors, is
            // reported as a failure.
            notifySuccess(doRequest());
        } catch (Throwable throwable) {
            notifyFailure(throwable);
        }
    }

    @VisibleForTesting
    public R doRequest() throws Throwable {
        HttpURLConnection urlConnection = null;
        BufferedWriter writer = null;
        try {
            // Interceptors must run before buildUrl, because GET builds its query from the request
            // parameters they produce.
            beforeRequest();

            urlConnection = openConnection(buildUrl(request.getUrl()));
            // openConnection returns null for any protocol other than http or https, for example
            // ftp.
            if (urlConnection == null) {
                throw new RequestException("OpenConnection failed(URLConnection is null, protocol must be `http` or `https`).");
            }
            urlConnection.setConnectTimeout(request.getConnectTimeout());
            urlConnection.setReadTimeout(request.getReadTimeout());
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            String method = request.getMethod();
            urlConnection.setRequestMethod(method.toUpperCase(Locale.ENGLISH));
            TreeMap<String, String> headers = request.getHeaders();
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Output is enabled only for POST. The comparison uses the method before upper-casing,
            // so it must match RequestParams.POST exactly.
            urlConnection.setDoOutput(RequestParams.POST.equals(method));
            // Headers, method and output mode must be set before connect, because
            // HttpURLConnection rejects these changes once connected.
            urlConnection.connect();
            switch (method) {
                case RequestParams.POST:
                    OutputStream os = urlConnection.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    buildBody(stringBuilder);
                    // An empty body writes nothing, so a POST with no parameters sends zero bytes.
                    if (stringBuilder.length() > 0) {
                        writer.write(stringBuilder.toString());
                        writer.flush();
                    }
                    break;
                default:
                    break;
            }
            return parseResponse(urlConnection, urlConnection.getResponseCode());
        } finally {
            // Runs on success and on any exception, so the writer and the connection are released
            // either way.
            IoUtils.closeQuietly(writer);

            disconnectQuietly(urlConnection);
        }
    }

    protected R parseResponse(HttpURLConnection connection, int code) throws Throwable {
        // Any status other than 200, including another 2xx such as 204, becomes a
        // RequestException. Its message holds the error-stream text and the request.
        if (HttpURLConnection.HTTP_OK != code) {
            throw new RequestException(
                    "ResponseCode: " + code
                            + ", errorStream: " + readStream(connection.getErrorStream()).toString()
                            + ", request: " + request, null);
        }
        return readResponse(connection);
    }

    /**
     * 读取响应字符串，并且用结果构建 Response
     *
     * @param connection connection
     * @return Response
     * @throws Throwable
     */
    protected R readResponse(HttpURLConnection connection) throws Throwable {
        String json = readStream(connection.getInputStream()).toString();
        // The request creates the response object, so RequestParams fixes the concrete type R;
        // parse then fills it from the JSON text.
        R response = request.createResponse();
        response.parse(json, response.getClass());
        // Global response listeners see each parsed response on the request thread, before the
        // callback is posted.
        for (ResponseListener listener : RequestManager.getInstance().getResponseListeners()) {
            listener.onResponse(request, response);
        }
        return response;
    }

    /**
     * 请求之前执行拦截器
     *
     * @throws Throwable
     */
    protected void beforeRequest() throws Throwable {
        // Interceptors run in the order RequestManager returns them. One that throws stops the
        // rest, and the request fails before any connection is opened.
        for (RequestInterceptor requestInterceptor : RequestManager.getInstance().getRequestInterceptors()) {
            requestInterceptor.intercept(request);
        }
    }

    /**
     * 追加请求体
     *
     * @param sb builder
     */
    protected abstract void buildBody(@NonNull StringBuilder sb) throws Throwable;

    /**
     * 构建 Url
     *
     * @param url url
     * @return 附加参数后的 Url
     */
    @NonNull
    protected abstract String buildUrl(@NonNull String url) throws Throwable;

    @NonNull
    protected StringBuilder readStream(InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        // A null stream, as getErrorStream gives when there is no error body, yields an empty
        // result.
        if (inputStream != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a two-line body "a" and "b" is read as "ab".
                    result.append(line);
                }
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
        return result;
    }

    @VisibleForTesting
    public void notifyFailure(final Throwable throwable) {
        final ResponseCallback<R> callback = request.getCallback();
        // Without a callback the failure is dropped, and no domain switch or retry happens.
        if (callback != null) {
            request.getCallbackExecutor().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.log(TAG, request.getUrl());
                        Logger.log("dispatchFailed", "onFailed ---" + request.getUrl() + "throwable=" + throwable);
                        // When the switch succeeds, request.retry is called instead of onFailure,
                        // and the callback hears nothing for this attempt.
                        if (trySwitchDomain()) {
                            request.retry();
                            return;
                        }
                        if (throwable instanceof RequestException) {
                            RequestException e = (RequestException) throwable;
                            // A RequestException supplies its own code; any other throwable is
                            // reported with code -1.
                            callback.onFailure(e.getCode(), throwable.getMessage(), throwable);
                        } else {
                            callback.onFailure(-1, "有些不对劲", throwable);
                        }
                    } catch (Exception e) {
                        // Exceptions from the callback or from retry are logged here and not
                        // rethrown.
                        Logger.logError(TAG, e);
                    } catch (Throwable t) {
                        Logger.logError(TAG, t);
                    }
                }
            });
        }
    }

    /**
     * 切换域名
     *
     * @return true|false
     */
    private boolean trySwitchDomain() {
        boolean isPrimaryUrl = isPrimaryDomainUrl(request.getUrl());
        //当前 url 所用的域名
        String switchDomain = isPrimaryUrl ? UrlConfig.PRIMARY_DOMAIN : UrlConfig.FALLBACK_DOMAIN;
        //获取切换后的最新url
        String switchUrl = UrlConfig.switchUrl(request.getUrl(), switchDomain);
        //是否为双地址
        if (request.isDualAddress()) {
            //双地址
            switchUrl = UrlConfig.switchUrl(request.getUrl(), switchDomain);
        }
        //优先判断当前域名是否为主域名,然后判断接口是否能切换地址
        if (isPrimaryUrl && request.isSwitchable()) {
            // The request is changed in place, so the retry and any later getUrl use the fallback
            // address.
            request.setUrl(switchUrl);
            return true;
        }
        return false;
    }

    /**
     * 是否为主域名地址
     *
     * @return true|false
     */
    private boolean isPrimaryDomainUrl(String url) {
        // A plain substring test, so the domain text anywhere in the URL, including its path or
        // query, counts.
        return url.contains(UrlConfig.PRIMARY_DOMAIN);
    }

    private void notifySuccess(final R response) {
        final ResponseCallback<R> callback = request.getCallback();
        if (callback != null) {
            // onSuccess runs on the request's executor, and an exception it throws is logged
            // rather than turned into a failure.
            request.getCallbackExecutor().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onSuccess(response);
                    } catch (Throwable t) {
                        Logger.logError(TAG, t);
                    }
                }
            });
        }
    }

    @Nullable
    private HttpURLConnection openConnection(String url) throws Throwable {
        HttpURLConnection connection = null;
        URL u = new URL(url);
        String protocol = u.getProtocol();
        // Protocol matching ignores case, and HTTPS connections are returned through the
        // HttpURLConnection type.
        if ("http".equalsIgnoreCase(protocol)) {
            connection = (HttpURLConnection) u.openConnection();
        } else if ("https".equalsIgnoreCase(protocol)) {
            connection = (HttpsURLConnection) u.openConnection();
        }
        return connection;
    }

    private void disconnectQuietly(@Nullable HttpURLConnection urlConnection) {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }
}
