/*
 * Runs GET, POST and raw requests through a RequestDispatcher against a MockWebServer and checks
 * both what is sent and what is parsed. setUp makes the mock server the JVM's HTTP proxy, so the
 * example hosts never need to resolve and every request lands on the server. Each test builds
 * RequestParams with params(), whose callback stores the result or the throwable and releases a
 * one-shot latch. await() then idles the main looper until that happens, because the callbacks are
 * posted there. Encrypted parameters are read back with AES using either the app secret or a fixed
 * key.
 */
package com.dalsaria.euthenia.request.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalsaria.euthenia.core.common.exception.RequestException;
import com.dalsaria.euthenia.core.remote.net.request.response.RawResponse;
import com.dalsaria.euthenia.core.remote.net.request.response.Response;
import com.dalsaria.euthenia.core.remote.schedule.dispatcher.RequestDispatcher;
import com.dalsaria.euthenia.manager.DalsariaAdManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * Exactly 16 bytes, so it works as an AES-128 key both for init and for decrypt().
     */
    private static final String SECRET = "secret-16-bytes!";

    /**
     * Public and static with field names matching the JSON keys, so the response parser can create
     * it and fill name and count.
     */
    public static class Ad extends Response {
        String name;
        int count;
    }

    private final MockWebServer server = new MockWebServer();
    private final RequestDispatcher dispatcher = new RequestDispatcher();
    /**
     * The latch counts one, so only the first callback matters; JUnit builds a new instance per
     * test, which gives each test a fresh latch and result.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private Object result;

    @Before
    public void setUp() throws Exception {
        server.start();
        // With the proxy set, requests for eapi.primary.example and eapi.fallback.example reach
        // the local mock server instead of DNS.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        DalsariaAdManager.getInstance().init(RuntimeEnvironment.getApplication(), "app-key", SECRET, "tv");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private <R extends Response> RequestParams<R> params(Class<R> type, String method) {
        return new RequestParams<>(type, method, "http://eapi.primary.example/dbGold/v1/x.do", new ResponseCallback<R>() {
            @Override
            public void onSuccess(R response) {
                result = response;
                done.countDown();
            }

            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                result = throwable;
                done.countDown();
            }
        });
    }

    /** Runs what the worker threads post to the callback executor until the callback has been told. */
    private Object await() throws Exception {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper between
        // polls; if no callback ever arrives it returns the null result.
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private static HttpUrl url(RecordedRequest request) {
        return HttpUrl.get(request.getRequestLine().split(" ")[1]);
    }

    private static JSONObject decrypt(String key, String base64) throws Exception {
        // Reverses the request encryption: Base64 text, AES in ECB mode with PKCS5 padding, and
        // then UTF-8 JSON.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(base64)), "UTF-8"));
    }

    @Test
    public void getSendsDeviceInfoEncryptedWithTheSecretAndParsesTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"splash\",\"count\":3}"));
        final List<Response> heard = new ArrayList<>();
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponse(RequestParams<?> request, Response response) {
                heard.add(response);
            }
        };
        // The listener list belongs to the shared RequestManager singleton, so the finally block
        // removes the listener again before other tests run.
        RequestManager.getInstance().getResponseListeners().add(listener);
        try {
            new GetRequest<>(params(Ad.class, RequestParams.GET).setSecretEncrypt(true).addParam("slot", "7")).dispatch(dispatcher);
            Ad ad = (Ad) await();
            assertEquals("splash", ad.name);
            assertEquals(3, ad.count);
            // The global listener receives the same parsed object that reaches onSuccess.
            assertEquals(Collections.singletonList(ad), heard);
        } finally {
            RequestManager.getInstance().getResponseListeners().remove(listener);
        }
        HttpUrl sent = url(server.takeRequest());
        // The appkey stays readable in the query, while every other value travels encrypted with
        // the secret inside the "key" parameter.
        assertEquals("app-key", sent.queryParameter("appkey"));
        JSONObject values = decrypt(SECRET, sent.queryParameter("key"));
        assertEquals("7", values.getString("slot"));
        assertEquals("41", values.getString("version"));
        assertEquals("tv", values.getString("channel"));
        assertEquals("app-key", values.getString("appkey"));
        assertEquals("com.dalsaria.euthenia", values.getString("packagename"));
        // Only presence is checked for these values, since they depend on the device.
        assertTrue(values.has("deviceid") && values.has("androidid") && values.has("validate"));
    }

    @Test
    public void postWritesParamsEncryptedWithTheKeyConstantInTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"post\"}"));
        // POST carries the form body instead of a query string; key encryption uses the fixed key
        // below, not the secret.
        new PostRequest<>(params(Ad.class, RequestParams.POST).setKeyEncrypt(true).addParam("slot", "7")).dispatch(dispatcher);
        assertEquals("post", ((Ad) await()).name);
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getRequestLine().startsWith("POST "));
        // The form-encoded body is parsed as a query string by putting a dummy URL in front of it.
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        // The body holds only the added "slot" parameter, without the device values the
        // secret-encrypted GET adds.
        assertEquals("{\"slot\":\"7\"}", decrypt("AES_KEY_16_BYTES", form.queryParameter("key")).toString());
    }

    @Test
    public void rawRequestSkipsInterceptorsAndKeepsTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("plain text"));
        new RawRequest(params(RawResponse.class, RequestParams.GET).setSecretEncrypt(true)).dispatch(dispatcher);
        RawResponse raw = (RawResponse) await();
        // A raw response keeps the HTTP status and the unparsed body text.
        assertEquals(200, raw.getCode());
        assertEquals("plain text", raw.getBody());
        assertEquals("http://eapi.primary.example/dbGold/v1/x.do", url(server.takeRequest()).toString());
    }

    @Test
    public void switchableFailureOnPrimaryRetriesOnceOnFallbackWithPlainParams() throws Exception {
        // The 500 from the primary host uses the first queued answer; the switchable request
        // retries, and the retry gets the second answer.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"count\":2}"));
        new GetRequest<>(params(Ad.class, RequestParams.GET).setSwitchable(true).addParam("slot", "7")).dispatch(dispatcher);
        assertEquals(2, ((Ad) await()).count);
        assertEquals("eapi.primary.example", url(server.takeRequest()).host());
        HttpUrl retried = url(server.takeRequest());
        assertEquals("eapi.fallback.example", retried.host());
        assertEquals("7", retried.queryParameter("slot"));
        // The retry carries "slot" readable in its query and has no "key" parameter.
        assertNull(retried.queryParameter("key"));
    }

    @Test
    public void answerOtherThan200ReachesOnFailureAsRequestException() throws Exception {
        // The 500 triggers the single switch to the fallback host; the 404 there is not retried
        // and becomes the failure.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        new GetRequest<>(params(Ad.class, RequestParams.GET).setSwitchable(true)).dispatch(dispatcher);
        RequestException e = (RequestException) await();
        // The message is also passed as the assertion text, so a mismatch shows the whole message;
        // only its start is fixed.
        assertTrue(e.getMessage(), e.getMessage().startsWith("ResponseCode: 404, errorStream: gone"));
        // Two requests in total confirm that exactly one retry was made.
        assertEquals(2, server.getRequestCount());
    }
}
