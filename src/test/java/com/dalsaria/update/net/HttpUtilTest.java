/*
 * Exercises HttpUtil's GET and POST helpers against a local MockWebServer, checking both the
 * request the server records and what the caller gets back. GET results come through an
 * HttpCallback whose calls are gathered, in order, into one shared list. The get helper blocks
 * until the callback's thread has finished, so the assertions see every call. POST gives no
 * callback, so the test reads its outcome from the log stream Robolectric captures.
 */
package com.dalsaria.update.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled from HttpUtil's request thread and read by the test thread, so it needs a thread-safe
     * list; it is cleared between the two calls of the failure test.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Undoes the log stream that the POST test installs, so a later test does not count its
        // lines.
        ShadowLog.stream = null;
        server.shutdown();
    }

    @Test
    public void httpGetGivesTheParsedValueThenTheBody() throws Exception {
        // The parser passed to get is String::length, so this 7-character body should yield
        // "parsed 7" before the raw body is handed over.
        server.enqueue(new MockResponse().setBody("{\"v\":2}"));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appid", "7");
        params.put("v", "1");
        get(server.url("/check").toString(), params);
        // The LinkedHashMap keeps insertion order, so the query string must list appid before v.
        assertEquals("/check?appid=7&v=1", server.takeRequest().getPath());
        assertEquals("[parsed 7, response {\"v\":2}]", heard.toString());
    }

    @Test
    public void httpGetGivesOnlyAnErrorForAnotherCodeAndAFailureWhenUnreachable() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        String url = server.url("/check").toString();
        get(url, Collections.<String, String>emptyMap());
        // A non-2xx code calls only onError, with neither onParsed nor onResponse.
        assertEquals("[error ResponseCode:404]", heard.toString());
        // Once the server is shut down its port refuses connections, so the same URL now fails
        // while connecting.
        server.shutdown();
        heard.clear();
        get(url, Collections.<String, String>emptyMap());
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("failure java.net.ConnectException"));
    }

    @Test
    public void httpPostPostsTheFormAndLogsTheAnswer() throws Exception {
        final CountDownLatch logged = new CountDownLatch(1);
        // Replaces Robolectric's log sink with a stream whose println only watches for the result
        // line and prints nothing, so the latch opens once HttpUtil logs the body it got back.
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.endsWith("result:ok")) {
                    logged.countDown();
                }
            }
        };
        server.enqueue(new MockResponse().setBody("ok"));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("appid", 7);
        params.put("ver", "1.0");
        HttpUtil.httpPost(server.url("/report").toString(), params);
        RecordedRequest request = server.takeRequest();
        // Method, path and form body are joined into one string; the Map's insertion order sets
        // the order of the form fields.
        assertEquals("POST /report appid=7&ver=1.0", request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        assertTrue(logged.await(10, TimeUnit.SECONDS));
    }

    // waits for the request's thread to end: a call after the first is heard too
    private void get(String url, Map<String, String> params) throws Exception {
        final CountDownLatch called = new CountDownLatch(1);
        final Thread[] thread = new Thread[1];
        HttpUtil.httpGet(url, params, new HttpUtil.HttpCallback() {
            @Override
            public void onResponse(String response) {
                hear("response " + response);
            }

            @Override
            public <T> void onParsed(T parsed) {
                hear("parsed " + parsed);
            }

            @Override
            public void onFailure(String error) {
                hear("failure " + error);
            }

            @Override
            public void onError(String errorMsg) {
                hear("error " + errorMsg);
            }

            private void hear(String call) {
                heard.add(call);
                // Records the thread that ran the callback, so the helper can join it once the
                // first call has arrived.
                thread[0] = Thread.currentThread();
                called.countDown();
            }
        }, String::length);
        assertTrue(called.await(10, TimeUnit.SECONDS));
        // A bounded join: if the thread is still running after 10 seconds the helper simply
        // returns.
        thread[0].join(10000);
    }
}
