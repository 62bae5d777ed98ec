/*
 * Wraps the downloader's server calls on one shared OkHttpClient. All calls are asynchronous, and
 * results arrive through ResultCallback on OkHttp's background callback thread. fetchDomain asks
 * the server for a primary and a reserve address and stores both in DownloadConfig. Later calls on
 * the primary (custom) address are retried on the reserve address by string replacement when they
 * fail. Query-string calls carry the common app and device parameters, while the download report
 * sends each value DES-encrypted in a form body and fetches the domain first if no custom address
 * is set yet.
 */
package com.dalvino.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadTaskEntry;
import com.dalvino.downloader.util.DesCipher;
import com.dalvino.downloader.util.DeviceInfo;
import com.dalvino.downloader.util.DownloadPaths;
import com.dalvino.downloader.util.Md5Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器接口封装
 */
class DownloadApi {

    /**
     * Receives the outcome of an asynchronous request; it is called on a background thread, not
     * the main thread.
     */
    interface ResultCallback<T> {
        void onSuccess(T data);
        void onFailure(String message);
    }

    /**
     * Shared by every request; supplied once through the constructor.
     */
    private OkHttpClient httpClient;

    DownloadApi(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    // 根据URL和参数集合组成URL
    private static String buildUrl(String url, Map<String, String> params) {
        // Picks the separator by whether a query already exists: "a/b" becomes "a/b?" and
        // "a/b?x=1" becomes "a/b?x=1&".
        StringBuilder builder = new StringBuilder(url + (url.contains("?") ? "&" : "?"));

        if (params != null && !params.isEmpty()) {
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // The md5 value is appended raw, without "key=" and without URL encoding, so it
                // must already be a complete query fragment.
                if (key.equals("md5"))
                {   // 特殊操作
                   builder.append(params.get(key)).append("&");
                }
                else
                {
                    // Null or empty values are skipped entirely, so unset config fields never
                    // appear in the URL.
                    if (!TextUtils.isEmpty(params.get(key))) {
                        builder.append(key).append("=").append(URLEncoder.encode(params.get(key))).append("&");
                    }
                }
            }
        }

        // Removes the trailing "&", or the lone separator when nothing was added, so "a/b" with
        // params {vcode=5} gives "a/b?vcode=5", and with no usable params it gives "a/b" back;
        // parameter order follows map iteration order.
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    // 地址是否在自定义服务器上（未设自定义地址时不在）
    private static boolean onCustomUrl(String url) {
        // A null custom address means the domain has not been fetched, so no URL counts as being
        // on it.
        String customUrl = DownloadConfig.getConfig().getCustomUrl();
        return customUrl != null && url.contains(customUrl);
    }

    // 请求服务器获取返回数据
    private void requestUrl(final String url, final ResultCallback<String> callback)
    {
        // Plain GET; the body is expected to be a JSON object holding "url" and "urlbk".
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure on DownloadConfig.host retries the same path on
                // DownloadConfig.apiHost; any other URL reports the error.
                if (url.contains(DownloadConfig.host))
                {
                    requestUrl(url.replace(DownloadConfig.host, DownloadConfig.apiHost), callback);
                }
                else
                {
                    callback.onFailure(e.getMessage());
                }
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                try
                {
                    // Both addresses are written to the config before they are checked, so empty
                    // values overwrite earlier ones.
                    JSONObject object = new JSONObject(data);
                    String uri = object.getString("url");
                    String reserve = object.getString("urlbk");
                    DownloadConfig.getConfig().setCustomUrl(uri);
                    DownloadConfig.getConfig().setCustomReserveUrl(reserve);

                    // Succeeds if either address is non-empty, but the callback always receives
                    // the primary "url", which may itself be empty when only the reserve is set.
                    if (!TextUtils.isEmpty(uri) || !TextUtils.isEmpty(reserve))
                    {
                        callback.onSuccess(uri);
                    }
                    else if (url.contains(DownloadConfig.host))
                    {
                        requestUrl(url.replace(DownloadConfig.host, DownloadConfig.apiHost), callback);
                    }
                    else
                    {
                        callback.onFailure("request url fail");
                    }
                }
                catch (JSONException e)
                {
                    // A non-JSON body or a missing key is handled like an empty answer: fall back
                    // to apiHost, otherwise fail.
                    e.printStackTrace();
                    if (url.contains(DownloadConfig.host))
                    {
                        requestUrl(url.replace(DownloadConfig.host, DownloadConfig.apiHost), callback);
                    }
                    else
                    {
                        callback.onFailure("parse url fail");
                    }
                }
            }
        });
    }

    // Form表单提交，无返回数据
    private void postForm(final String url, final RequestBody body)
    {
        // Fire-and-forget POST: the caller gets no result, and failures only lead to a retry on
        // the reserve address.
        Request request = new Request.Builder().url(url).post(body).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                // Resends the same body to the reserve address, but only when the URL is on the
                // custom address.
                if (onCustomUrl(url))
                {
                    postForm(url.replace(DownloadConfig.getConfig().getCustomUrl(), DownloadConfig.getConfig().getCustomReserveUrl()), body);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();

                // Only a body starting with "ok" counts as accepted; an empty body or any other
                // reply is retried like a network failure.
                if (TextUtils.isEmpty(result) || !result.startsWith("ok"))
                {
                    if (onCustomUrl(url))
                    {
                        postForm(url.replace(DownloadConfig.getConfig().getCustomUrl(), DownloadConfig.getConfig().getCustomReserveUrl()), body);
                    }
                }
            }
        });
    }

    // 向Map集合中添加公共参数
    private void addCommonParams(Map<String, String> params)
    {
        // Values are read from DownloadConfig on every call; null ones are later dropped by
        // buildUrl.
        params.put("model", DownloadConfig.getConfig().getModel());
        params.put("trans", DownloadConfig.getConfig().getTrans());
        params.put("vcode", DownloadConfig.getConfig().getVcode());
        params.put("chanel", DownloadConfig.getConfig().getChanel());
        params.put("sdkinfo", DownloadConfig.getConfig().getSdkinfo());
        params.put("vname", DownloadConfig.getConfig().getVname());
        params.put("packagename", DownloadConfig.getConfig().getPackageName());
    }

    /**
     * Expects a JSON array whose elements are DES-encrypted JSON strings, one per app.
     */
    private void requestEntries(final Context context, final String url, final ResultCallback<List<DownloadEntry>> callback, final DownloadTaskEntry... tasks) {
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Same reserve-address fallback as postForm; otherwise the callback gets the
                // IOException message.
                if (onCustomUrl(url)) {
                    requestEntries(context, url.replace(DownloadConfig.getConfig().getCustomUrl(), DownloadConfig.getConfig().getCustomReserveUrl()), callback, tasks);
                } else {
                    callback.onFailure(e.getMessage());
                }
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                List<DownloadEntry> entries = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is decrypted before parsing; a decrypt or parse error jumps
                        // to the catch below.
                        JSONObject object = new JSONObject(DesCipher.decrypt(array.getString(i)));
                        String id = object.getString("appid");
                        // Keeps only items whose appid matches a requested task, and the break
                        // uses the first match. A non-numeric appid makes parseInt throw, which is
                        // handled by the catch.
                        for (DownloadTaskEntry item : tasks) {
                            if (item.getId() == Integer.parseInt(id)) {
                                File file = item.getFile();
                                // Tasks without a chosen file get a path derived from the item's
                                // "dburl".
                                if (file == null) {
                                    file = DownloadPaths.resolveDownloadFile(object.getString("dburl"), context);
                                }
                                // getCanonicalPath can throw IOException, and that too ends in the
                                // catch block.
                                entries.add(new DownloadEntry(object.getString("appid"), object.getString("dburl"),
                                        object.getString("apptitle"), object.getString("appico"), object.getString("packname"),
                                        object.getString("md5v"), object.getInt("content_length"), object.getString("reurl"),
                                        object.getString("reurl2"), file.getCanonicalPath()));
                                break;
                            }
                        }
                    }
                    // A response in which no item matches any task counts as a failure, even
                    // though it parsed.
                    if (entries.isEmpty()) {
                        callback.onFailure("request data empty!");
                    } else {
                        callback.onSuccess(entries);
                    }
                } catch (Exception e) {
                    // Any exception in decrypting, parsing or building entries retries on the
                    // reserve address when possible.
                    if (onCustomUrl(url)) {
                        requestEntries(context, url.replace(DownloadConfig.getConfig().getCustomUrl(), DownloadConfig.getConfig().getCustomReserveUrl()), callback, tasks);
                    } else {
                        callback.onFailure("data Parse Error");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 获取下载任务信息
    void fetchEntries(final Context context, String url, final ResultCallback<List<DownloadEntry>> callback, final DownloadTaskEntry... tasks) {
        // Only the common parameters are added; task ids are matched from the response, not sent.
        Map<String, String> params = new HashMap<>();
        addCommonParams(params);
        requestEntries(context, buildUrl(url, params), callback, tasks);
    }

    // 向服务器上报下载
    public void reportDownload(final DownloadEntry entry) {
        // A null entry is ignored, so nothing is reported.
        if (entry == null) {
            return;
        }
        // The same timestamp string feeds both the mtime field and the chkey digest, so the two
        // always agree.
        String mtime = Long.toString(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("appid", DesCipher.encrypt(entry.id));
        // "1" if the entry's package is already installed on this device, otherwise "0".
        params.put("gengxin", DesCipher.encrypt(DeviceInfo.isPackageInstalled(DownloadConfig.context, entry.packName) ? "1" : "0"));
        params.put("chanel", DesCipher.encrypt(DownloadConfig.getConfig().getChanel()));
        params.put("mtime", DesCipher.encrypt(mtime));
        params.put("chkey", DesCipher.encrypt(Md5Util.md5Hex(mtime + "CHKEY_SALT_PLACEHOLDER")));
        params.put("devid", DesCipher.encrypt(DeviceInfo.getUniqueId(DownloadConfig.context)));
        params.put("model", DesCipher.encrypt(DownloadConfig.getConfig().getModel()));
        params.put("packagename", DesCipher.encrypt(DownloadConfig.getConfig().getPackageName()));
        params.put("sdkinfo", DesCipher.encrypt(DownloadConfig.getConfig().getSdkinfo()));
        params.put("trans", DesCipher.encrypt(DownloadConfig.getConfig().getTrans()));
        params.put("vcode", DesCipher.encrypt(DownloadConfig.getConfig().getVcode()));
        params.put("vname", DesCipher.encrypt(DownloadConfig.getConfig().getVname()));
        params.put("type", DesCipher.encrypt("2"));
        final FormBody.Builder builder = new FormBody.Builder();
        // Any null value is sent as an empty string.
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value == null)
            {
                value = "";
            }
            builder.add(key, value);
        }

        // Without a custom address the report waits for fetchDomain. If that fails, the empty
        // onFailure drops the report.
        if (TextUtils.isEmpty(DownloadConfig.getConfig().getCustomUrl()))
        {
            fetchDomain(new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    postForm(DownloadConfig.getConfig().getReportDownUrl(), builder.build());
                }

                @Override
                public void onFailure(String message) {

                }
            });
        }
        else
        {
            postForm(DownloadConfig.getConfig().getReportDownUrl(), builder.build());
        }
    }

    // 请求动态Host
    void fetchDomain(ResultCallback<String> callback)
    {
        // Common parameters go on the query string; requestUrl then stores the returned addresses
        // in the config.
        Map<String, String> params = new HashMap<>();
        addCommonParams(params);
        String url = buildUrl("https://down.appstore.example/dbapinew/viewdomain.php", params);
        requestUrl(url, callback);
    }
}
