/*
 * Sends simple HTTP requests for the update module, each on a newly started thread so the caller
 * never blocks. httpGet appends URL-encoded parameters to the URL, reads the whole body and
 * reports through HttpCallback, with the parsed result delivered before the raw text. httpPost
 * sends the parameters as a form body and only logs the reply. Callbacks run on the worker thread,
 * not the caller's.
 */
package com.dalsaria.update.net;

import com.dalsaria.update.parser.ResponseParser;
import com.dalsaria.update.util.UpdateLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

    /**
     * Outcomes of httpGet: onError for a non-200 status, onFailure for any exception, and onParsed
     * then onResponse on success.
     */
    public interface HttpCallback {
        void onResponse(String response);
        <T> void onParsed(T parsed);
        void onFailure(String error);
        void onError(String errorMsg);
    }

    /**
     * Builds a GET URL from the parameters and runs the request on a new thread; the callback may
     * be null, and then results are simply dropped.
     */
    public static void httpGet(final String url, final Map<String, String> urlParameters, final HttpCallback callback, final ResponseParser parseAction) {
        Runnable getRunnable = new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;

                try {
                    // Keys are added as is and values URL-encoded as UTF-8; for example url "u"
                    // with {q: "a b"} gives "u?q=a+b", and an empty map leaves a trailing "?".
                    String urlToGet = url + "?";
                    //拼接get请求的参数
                    String AND = "";
                    for (Map.Entry<String, String> entry : urlParameters.entrySet()) {
                        urlToGet += AND + entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                        AND = "&";
                    }

                    //log
                    UpdateLog.log(urlToGet);

                    URL getUrl = new URL(urlToGet);
                    HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
                    connection.setRequestProperty("accept", "*/*");
                    connection.setRequestProperty("connection", "Keep-Alive");
                    connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
                    // Connecting and reading each time out after 20 seconds, which surfaces as
                    // onFailure through the catch below.
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);

                    connection.connect();

                    // Any status other than 200 reports onError with the code and returns before
                    // the body is read.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        if (callback != null) {
                            callback.onError("ResponseCode:" + connection.getResponseCode());
                        }
                        return;
                    }
                    // The reader uses the platform default charset, and readLine drops line
                    // breaks, so a multi-line body arrives joined into one line.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String strResult = "";
                    String lineStr;
                    while ((lineStr = reader.readLine()) != null) {
                        strResult = strResult + lineStr;
                    }

                    if (callback != null) {
                        // Parsing runs before onResponse; if parse throws, onFailure is called and
                        // onResponse is skipped.
                        callback.onParsed(parseAction.parse(strResult));
                    }

                    if (callback != null) {
                        callback.onResponse(strResult);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(e.toString());
                    }
                } finally {
                    // Only the reader is closed; it is still null when the request ended before
                    // the body was read.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        };
        Thread thread = new Thread(getRunnable);
        thread.start();
    }

    /**
     * Posts the parameters as a URL-encoded form body on a new thread; there is no callback, and
     * errors are only printed.
     */
    public static void httpPost(final String url, final Map<String, Object> params) {
        Runnable postRunnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                try {
                    String query = "";
                    String AND = "";
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        // Values are URL-encoded as UTF-8 and keys are not, the same joining as in
                        // httpGet.
                        query += AND +entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                        AND = "&";
                    }
                    UpdateLog.log("上传链接:" + url + "?" + query);
                    URL postUrl = new URL(url);
                    conn = (HttpURLConnection) postUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    // Only a connect timeout is set here; no read timeout is configured.
                    conn.setConnectTimeout(20000);

                    outputStream = conn.getOutputStream();
                    // getBytes uses the platform default charset; the encoded values are ASCII, so
                    // only non-ASCII keys depend on it.
                    outputStream.write(query.getBytes());
                    outputStream.flush();

                    inputStream = conn.getInputStream();
                    InputStreamReader theReader = null;
                    try {
                        theReader = new InputStreamReader(inputStream, "UTF-8");
                        int charRead;
                        StringWriter strWriter = new StringWriter();
                        char[] inputBuffer = new char[1024];
                        // Reads in chunks of up to 1024 chars, pausing 10 ms after each, until
                        // read returns zero or end of stream.
                        while ((charRead = theReader.read(inputBuffer)) > 0) {
                            strWriter.write(inputBuffer, 0, charRead);
                            Thread.sleep(10);
                        }
                        // The reply is only logged; nothing is handed back to the caller.
                        String result = strWriter.getBuffer().toString();

                        UpdateLog.log("result:" + result);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        if (null != theReader) {
                            try {
                                theReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (null != outputStream){
                            outputStream.close();
                        }

                        if (null != inputStream){
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread thread = new Thread(postRunnable);
        thread.start();
    }
}
