/*
 * Drives DownloadManager and DownloadService end to end under Robolectric, against a MockWebServer
 * that acts as the whole store: domain lookup, encrypted app details, the files themselves with
 * Range support, a fallback-URL lookup and the download report. Plain HTTP reaches that server
 * through the http proxy system properties, while https hosts go through a second server that
 * accepts CONNECT and then speaks TLS with a generated certificate. Because Robolectric runs no
 * real host, await plays that part: it runs what worker threads posted to the main looper and
 * hands each started-service intent to the service. setUp clears the library's static singletons
 * and queues via reflection, and tearDown stops the worker pool, so no state leaks from one test
 * into the next.
 */
package com.dalvino.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.dalvino.downloader.entities.DalsariaDownEntry;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;
import com.dalvino.downloader.entities.DownloadTaskEntry;
import com.dalvino.downloader.exception.DalsariaDownloaderException;
import com.dalvino.downloader.notify.DataWatcher;
import com.dalvino.downloader.notify.IOExceptionListenManager;
import com.dalvino.downloader.notify.IOExceptionListener;
import com.dalvino.downloader.util.DesCipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Returned as the backup URL in the default domain answer; nothing serves it, so init only has
     * to store it.
     */
    private static final String BACKUP = "http://backup.store.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final MockWebServer tls = new MockWebServer();
    /**
     * App details by id, as the plain JSON that sdkview.php encrypts before returning it.
     */
    private final Map<Integer, String> apps = new ConcurrentHashMap<>();
    /**
     * File bodies keyed by request path, such as "/f1".
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Each request the store saw, as its path plus the Range header when there was one, in arrival
     * order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final List<String> trace = new CopyOnWriteArrayList<>();
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private final List<DalsariaDownEntry> heard = new CopyOnWriteArrayList<>();
    /**
     * These flags are set by the test thread and read on the server or worker threads, hence
     * volatile.
     */
    private volatile boolean slow;
    private volatile boolean crashOnStart;
    private volatile boolean chunked;
    private volatile boolean cut;
    /**
     * When non-null it replaces the default domain JSON; the default points the main URL at this
     * server.
     */
    private volatile String domain;
    /**
     * A null value makes the fallback lookup answer code 0, meaning no URL.
     */
    private volatile String getdownurl;
    private String base;
    private DownloadManager manager;
    private ServiceController<DownloadService> service;
    /**
     * Increased for each delivered intent, so every startCommand call gets a new start id.
     */
    private int startId;

    // the store server: domain, encrypted app details, files with Range, getdownurl and the download report
    private final Dispatcher store = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Proxied plain-HTTP requests carry the absolute URL in the request line, whereas
            // requests that arrive through the TLS tunnel carry only a path; for a path, getHost
            // is null, which String.valueOf turns into "null".
            URI uri = URI.create(request.getRequestLine().split(" ")[1]);
            if (String.valueOf(uri.getHost()).endsWith("appstore.example")) {
                // The 404 only reaches absolute-form requests, so these hosts are served only
                // through the tunnel, where the host is not part of the request line.
                return new MockResponse().setResponseCode(404); // the SDK's own hosts answer https alone
            }
            String path = uri.getPath();
            String range = request.getHeader("Range");
            requests.add(path + (range == null ? "" : " " + range));
            if (path.endsWith("/viewdomain.php")) {
                return new MockResponse().setBody(domain != null ? domain : "{\"url\":\"" + base + "\",\"urlbk\":\"" + BACKUP + "\"}");
            } else if (path.endsWith("/sdkview.php")) {
                JSONArray array = new JSONArray();
                // Pulls the comma-separated list out of the query, e.g. "...ids=1,2&..." gives
                // "1,2"; ids with no registered app are left out, so an unknown id yields "[]".
                for (String id : uri.getQuery().replaceAll(".*ids=([-0-9,]*).*", "$1").split(",")) {
                    if (apps.containsKey(Integer.parseInt(id))) {
                        array.put(DesCipher.encrypt(apps.get(Integer.parseInt(id))));
                    }
                }
                return new MockResponse().setBody(array.toString());
            } else if (path.endsWith("/sdkdownnum.php")) {
                // Keeps the raw form body, so a test can pull out single fields with formValue.
                reports.add(request.getBody().readUtf8());
                return new MockResponse().setBody("ok");
            } else if (path.endsWith("/getdownurl/new.php")) {
                return new MockResponse().setBody(getdownurl == null ? "{\"code\":0}" : "{\"code\":1,\"url\":\"" + getdownurl + "\"}");
            }
            byte[] data = files.get(path);
            if (data == null) {
                return new MockResponse().setResponseCode(404);
            }
            // Expects the open form "bytes=N-" and keeps only its digits, so "bytes=10239-"
            // resumes from offset 10239 and answers 206.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                    .setBody(new Buffer().write(data, from, data.length - from));
            if (slow) {
                // 1024 bytes every 50 ms: a file of about 40 KB takes about two seconds, leaving
                // time to pause or cancel in the middle.
                response.throttleBody(1024, 50, TimeUnit.MILLISECONDS);
            }
            if (chunked) {
                // Replaces the body with chunked encoding in 1024-byte chunks, so the client gets
                // no Content-Length.
                response.setChunkedBody(new Buffer().write(data, from, data.length - from), 1024);
            }
            if (cut) {
                // One-shot: the flag is cleared before answering, so only this one file response
                // loses its connection in the middle of the body.
                cut = false;
                response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
            return response;
        }
    };

    private final IOExceptionListener listener = new IOExceptionListener() {
        @Override
        public void reportProgressLog(String taskId, DownloadEntry entry, String log, int status, int retcode, String packName) {
            logs.add(log);
            // Throwing from the listener on the start log kills the worker at once, and the
            // cleared flag tells the test it happened.
            if (crashOnStart && log.startsWith("download start")) {
                crashOnStart = false;
                throw new IllegalStateException("the process dies here");
            }
        }

        @Override
        public void onResponseCode(int responseCode, String packName) {
            // Only file fetches report a code here, so the list shows the order in which URLs were
            // tried.
            codes.add(responseCode);
        }

        @Override
        public void onNoMemory(DownloadEntry entry) {
        }

        @Override
        public void uploadFile(String url, File file) {
            // Records only the URL; no file is uploaded.
            uploads.add(url);
        }
    };

    @Before
    public void setUp() throws Exception {
        // singletons live on between tests of one sandbox
        DownloadManager.mInstance = null;
        DownloadConfig.context = null;
        setField(DownloadConfig.class, null, "instance", null);
        setField(DownloadEntryStore.class, null, "instance", null);
        setField(DownloadEntryCache.class, null, "instance", null);
        ((Map<?, ?>) field(DownloadService.class, null, "runningTasks")).clear();
        ((Collection<?>) field(DownloadService.class, null, "waitingQueue")).clear();
        IOExceptionListenManager.getInstance().setListener(listener);
        // The dispatcher must be set before start, and base can be built only once the port is
        // known.
        server.setDispatcher(store);
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        // Proxy properties send every plain-HTTP request to this one server, whatever host the
        // code asks for.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // the https hosts: a tunnel through the proxy to a server that holds their certificate
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("down.appstore.example")
                .addSubjectAlternativeName("api.appstore.example").build();
        HandshakeCertificates certs = new HandshakeCertificates.Builder().heldCertificate(cert)
                .addTrustedCertificate(cert.certificate()).build();
        // The second argument makes this server expect a CONNECT first, acting as a tunnelling
        // proxy.
        tls.useHttps(certs.sslSocketFactory(), true);
        // With ALPN off, the tunnelled connection stays on HTTP/1.1.
        tls.setProtocolNegotiationEnabled(false);
        tls.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                // Answers the CONNECT and then switches the socket to TLS, so the client's
                // handshake that follows succeeds.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // After the tunnel is up, requests come in path-only form and reach the same store
                // logic as plain ones.
                return request.getMethod().equals("CONNECT") ? peek() : store.dispatch(request);
            }
        });
        tls.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tls.getPort()));
        // Covers code that opens https connections through HttpsURLConnection instead of the
        // OkHttp client.
        HttpsURLConnection.setDefaultSSLSocketFactory(certs.sslSocketFactory());
        manager = DownloadManager.getInstance(app);
        // The client is rebuilt to trust the generated certificate; taskFetcher has to be rebuilt
        // on top of it, or it would keep using the old client.
        manager.httpClient = manager.httpClient.newBuilder().sslSocketFactory(certs.sslSocketFactory(), certs.trustManager()).build();
        manager.taskFetcher = new DownloadApi(manager.httpClient);
        manager.setDownloadMsgTrace(trace::add);
        createService();
        // -1 turns off the too-fast guard, so the several calls a test makes in a row are not
        // refused; one test sets it back to 60000 to check the guard.
        setField(DownloadConfig.class, DownloadConfig.getConfig(), "minOperateInterval", -1);
    }

    @After
    public void tearDown() throws Exception {
        stopWorkers();
        // Workers are stopped first, so none is left talking to a server that has already shut
        // down.
        server.shutdown();
        tls.shutdown();
        for (String name : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(name);
        }
    }

    @Test
    public void initFillsTheConfigFromTheDeviceAndFetchesTheDomain() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Sets the version fields that init reads from the package manager, so the config can be
        // checked against known values.
        info.versionCode = 42;
        info.versionName = "4.2";
        manager.init("ch1");
        // The domain is fetched in the background; the custom URL turns non-null only after that
        // reply has been parsed.
        await(() -> DownloadConfig.getConfig().getCustomUrl() != null);
        DownloadConfig config = DownloadConfig.getConfig();
        assertEquals(Arrays.asList(base, BACKUP, "ch1", "42", "4.2", app.getPackageName(), Build.VERSION.RELEASE),
                Arrays.asList(config.getCustomUrl(), config.getCustomReserveUrl(), config.getChanel(),
                        config.getVcode(), config.getVname(), config.getPackageName(), config.getSdkinfo()));
        // The model is stored with its spaces removed.
        assertEquals(Build.MODEL.replace(" ", ""), config.getModel());
        assertTrue(requests.get(0).endsWith("/dbapinew/viewdomain.php"));
    }

    @Test
    public void startDownloadFetchesDownloadsChecksStoresNotifiesAndReports() throws Exception {
        byte[] data = addApp(1);
        File file = new File(app.getFilesDir(), "apps/one.apk");
        manager.addObserver(watcher(heard));
        manager.init("ch1");
        manager.startDownLoad(1, file);
        // Waits for the report too, which is sent after completion.
        await(() -> status(1) == DownloadStatus.completed && !reports.isEmpty());

        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        DalsariaDownEntry task = manager.getTask(1);
        // A finished task has currentLength equal to totalLength, both the 40001-byte size of app
        // 1, and its path stored in canonical form.
        assertEquals(Arrays.asList("app1", "com.example.app1", file.getCanonicalPath(), data.length, data.length),
                Arrays.asList(task.name, task.packName, task.filePath, task.currentLength, task.totalLength));
        DalsariaDownEntry last = last(heard);
        assertEquals(DownloadStatus.completed, last.status);
        assertEquals(100.0, last.progress, 0);
        // The report's appid field is encrypted, so it is checked by decrypting it back to "1".
        assertEquals("1", DesCipher.decrypt(formValue(reports.get(0), "appid")));
        assertTrue(trace.contains("download start: trytimes: 0 packnames: com.example.app1"));
        // the task stands with its path: another path is refused
        assertThrows(DalsariaDownloaderException.class,
                () -> manager.startDownLoad(1, new File(app.getFilesDir(), "other.apk")));
    }

    @Test
    public void severalTasksBeyondMaxTasksWaitAndTasksWithoutPathGoToTheCache() throws Exception {
        // Registers space for the cache directory, so a task with no path can be placed there.
        ShadowStatFs.registerStats(app.getCacheDir(), 1000, 1000, 1000);
        File external = new File(Environment.getExternalStorageDirectory(), "store_sdk_download");
        // The external download directory is created up front, so its permissions can be checked
        // afterwards.
        assertTrue(external.mkdirs());
        byte[] one = addApp(1);
        byte[] two = addApp(2);
        manager.addObserver(watcher(heard));
        manager.init("ch1");
        manager.startDownLoad(new DownloadTaskEntry(1, new File(app.getFilesDir(), "one.apk")),
                new DownloadTaskEntry(2, null));
        await(() -> status(1) == DownloadStatus.completed && status(2) == DownloadStatus.completed);

        // The first notice is task 2 entering waiting, so it was queued behind task 1.
        assertEquals("2", heard.get(0).id);
        assertEquals(DownloadStatus.waiting, heard.get(0).status);
        File cached = new File(manager.getTask(2).filePath);
        // A DownloadTaskEntry with a null file gets a path under the app's cache directory.
        assertEquals(app.getCacheDir().getCanonicalFile(), cached.getParentFile().getCanonicalFile());
        assertArrayEquals(two, Files.readAllBytes(cached.toPath()));
        assertArrayEquals(one, Files.readAllBytes(new File(app.getFilesDir(), "one.apk").toPath()));
        // The download directory must not be writable by other users.
        assertFalse(othersWrite(external));
    }

    @Test
    public void startDownloadRefusesBadIdsNoInitAndTooFastOperations() throws Exception {
        File file = new File(app.getFilesDir(), "x.apk");
        // Before init the manager refuses to start downloads.
        assertThrows(DalsariaDownloaderException.class, () -> manager.startDownLoad(1, file));
        manager.init("ch1");
        // Ids 0 and -1 are refused with a NullPointerException, through both overloads.
        assertThrows(NullPointerException.class, () -> manager.startDownLoad(0, file));
        assertThrows(NullPointerException.class, () -> manager.startDownLoad(new DownloadTaskEntry(-1, file)));
        // With a 60-second guard, the first call is accepted and the second, made straight after,
        // is rejected.
        setField(DownloadConfig.class, DownloadConfig.getConfig(), "minOperateInterval", 60000);
        manager.startDownLoad(1, file);
        DalsariaDownloaderException e = assertThrows(DalsariaDownloaderException.class, () -> manager.startDownLoad(2, file));
        assertEquals("operate too fast!", e.getMessage());
    }

    @Test
    public void anUnknownIdReachesTheListener() throws Exception {
        final List<String> failures = new CopyOnWriteArrayList<>();
        manager.init("ch1");
        // The three-argument overload reports failures to the given listener instead of throwing.
        manager.startDownLoad(7, new File(app.getFilesDir(), "x.apk"), failures::add);
        await(() -> !failures.isEmpty());
        // No app 7 is registered, so sdkview.php returns an empty array and no task is kept.
        assertEquals("request data empty!", failures.get(0));
        assertTrue(manager.getAllTasks().isEmpty());
    }

    @Test
    public void aFailingUrlFallsToReurlReurl2AndGetdownurl() throws Exception {
        // /a, /b and /c have no body in files and each answers 404; the fallback lookup then
        // returns /f1, which works.
        byte[] data = addApp(1, base + "/a", base + "/b", base + "/c", true);
        getdownurl = base + "/f1";
        File file = new File(app.getFilesDir(), "one.apk");
        manager.init("ch1");
        manager.startDownLoad(1, file);
        await(() -> status(1) == DownloadStatus.completed);

        assertEquals(Arrays.asList("/a", "/b", "/c", "/getdownurl/new.php", "/f1"), fileRequests());
        // Four codes for five file requests: the lookup reports none, only the fetches do.
        assertEquals(Arrays.asList(404, 404, 404, 200), codes);
        assertTrue(last(logs).startsWith("download success"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anMd5MismatchRetriesThenPausesAndUploadsTheFile() throws Exception {
        // All three URLs serve the right bytes, but the stored checksum has its first hex digit
        // set to 0, so each check fails.
        addApp(1, base + "/f1", base + "/f1", base + "/f1", false);
        manager.init("ch1");
        manager.startDownLoad(1, new File(app.getFilesDir(), "one.apk"));
        await(() -> status(1) == DownloadStatus.paused);

        // The three URLs, then the lookup (answering code 0), then /f1 once more before the task
        // gives up and pauses.
        assertEquals(Arrays.asList("/f1", "/f1", "/f1", "/getdownurl/new.php", "/f1"), fileRequests());
        assertEquals(Collections.singletonList(base + "/f1"), uploads);
        // The progress log carries the library's own message text, checked only by its prefix.
        assertTrue(last(logs).startsWith("download filed md5 is not the same"));
    }

    @Test
    public void pauseThenResumeGoesOnWithARangeRequest() throws Exception {
        byte[] data = addApp(1);
        File file = new File(app.getFilesDir(), "one.apk");
        // Paused partway, so that stood, the byte count at the pause, is below the 40001-byte
        // total.
        int stood = startAndPause(file);
        assertTrue(stood < data.length);
        manager.resume(1);
        await(() -> status(1) == DownloadStatus.completed);
        // Resuming asks for the range from one byte before the stored length: a pause at 10240
        // bytes sends "bytes=10239-".
        assertEquals("/f1 bytes=" + (stood - 1) + "-", last(fileRequests()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertFalse(othersWrite(file));
    }

    @Test
    public void aTransferBrokenOffGoesOnWithARangeAndAChunkedOneIsWrittenWhole() throws Exception {
        byte[] one = addApp(1);
        byte[] two = addApp(2);
        cut = true;
        manager.init("ch1");
        manager.startDownLoad(1, new File(app.getFilesDir(), "one.apk"));
        await(() -> status(1) == DownloadStatus.completed);
        // The connection is cut during the first body, so the task makes a second request, which
        // carries a Range.
        assertEquals(2, fileRequests().size());
        assertTrue(last(fileRequests()).startsWith("/f1 bytes="));
        assertArrayEquals(one, Files.readAllBytes(new File(app.getFilesDir(), "one.apk").toPath()));

        chunked = true;
        manager.startDownLoad(2, new File(app.getFilesDir(), "two.apk"));
        await(() -> status(2) == DownloadStatus.completed);
        // A chunked reply, with no Content-Length, is fetched with a single request and no Range.
        assertEquals("/f2", last(fileRequests()));
        assertArrayEquals(two, Files.readAllBytes(new File(app.getFilesDir(), "two.apk").toPath()));
    }

    @Test
    public void aDomainWithOnlyAReserveUrlServesAndFailingUrlsReachTheListener() throws Exception {
        final List<String> failures = new CopyOnWriteArrayList<>();
        byte[] data = addApp(1);
        // An empty main URL leaves only the reserve URL, which points at this server.
        domain = "{\"url\":\"\",\"urlbk\":\"" + base + "\"}";
        manager.init("ch1");
        manager.startDownLoad(1, new File(app.getFilesDir(), "one.apk"));
        await(() -> status(1) == DownloadStatus.completed && !reports.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(new File(app.getFilesDir(), "one.apk").toPath()));

        // Both domain URLs point to port 1 on the local host, which the test takes to be
        // unreachable; the wait passes once the listener has heard any failure.
        domain = "{\"url\":\"http://127.0.0.1:1\",\"urlbk\":\"http://localhost:1\"}";
        manager.startDownLoad(2, new File(app.getFilesDir(), "two.apk"), failures::add);
        await(() -> !failures.isEmpty());
    }

    @Test
    public void pauseAllThenRecoverAll() throws Exception {
        byte[] one = addApp(1);
        byte[] two = addApp(2);
        // Slow bodies keep both tasks in progress until pauseAll.
        slow = true;
        manager.addObserver(watcher(heard));
        manager.init("ch1");
        manager.startDownLoad(new DownloadTaskEntry(1, new File(app.getFilesDir(), "one.apk")),
                new DownloadTaskEntry(2, new File(app.getFilesDir(), "two.apk")));
        await(this::progressed);
        manager.pauseAll();
        await(() -> status(1) == DownloadStatus.paused);
        // Task 2 is read from the entry cache, which keeps its paused status too.
        assertEquals(DownloadStatus.paused, DownloadEntryCache.getInstance(app).get("2").status);

        // Unthrottled again, so both tasks can finish after recoverAll.
        slow = false;
        manager.recoverAll();
        await(() -> status(1) == DownloadStatus.completed && status(2) == DownloadStatus.completed);
        assertArrayEquals(one, Files.readAllBytes(new File(app.getFilesDir(), "one.apk").toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(app.getFilesDir(), "two.apk").toPath()));
    }

    @Test
    public void cancelAndCancelAllTaskDeleteTheFileAndTheEntry() throws Exception {
        addApp(1);
        addApp(2);
        File one = new File(app.getFilesDir(), "one.apk");
        File two = new File(app.getFilesDir(), "two.apk");
        slow = true;
        manager.addObserver(watcher(heard));
        manager.init("ch1");
        manager.startDownLoad(1, one);
        await(this::progressed);
        manager.cancel(1);
        await(() -> last(heard).status == DownloadStatus.cancelled);
        // Lets the cancelled worker finish before the file and entry are checked; afterwards the
        // service's executor is shut down.
        stopWorkers();
        assertNull(manager.getTask(1));
        assertFalse(one.exists());

        // A new service brings a fresh executor, since the previous one was shut down.
        createService();
        slow = false;
        manager.startDownLoad(2, two);
        await(() -> status(2) == DownloadStatus.completed);
        // getAllTasks is evaluated first, so cancelAllTask gets every task the manager knows.
        manager.cancelAllTask(manager.getAllTasks());
        await(() -> manager.getAllTasks().isEmpty());
        assertFalse(two.exists());
    }

    @Test
    public void aTaskThatWasDownloadingGoesOnWhenTheServiceIsCreatedAgain() throws Exception {
        byte[] data = addApp(1);
        File file = new File(app.getFilesDir(), "one.apk");
        int stood = startAndPause(file);
        // the worker that resume starts dies at once, as when the process is killed
        crashOnStart = true;
        manager.resume(1);
        await(() -> !crashOnStart);
        stopWorkers();
        ((Map<?, ?>) field(DownloadService.class, null, "runningTasks")).clear();
        // The stored status still says downloading, which is what a newly created service finds.
        assertEquals(DownloadStatus.downloading, status(1));

        createService();
        // Creating the service picks the downloading task up again by itself, with no resume call.
        await(() -> status(1) == DownloadStatus.completed);
        assertEquals("/f1 bytes=" + (stood - 1) + "-", last(fileRequests()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The restart continues the same task and adds no second one.
        assertEquals(1, manager.getAllTasks().size());
    }

    @Test
    public void removedObserversHearNothing() throws Exception {
        List<DalsariaDownEntry> removed = new CopyOnWriteArrayList<>();
        DataWatcher watcher = watcher(removed);
        addApp(1);
        addApp(2);
        manager.addObserver(watcher(heard));
        manager.addObserver(watcher);
        // Adding and then removing the same watcher leaves only the first watcher registered.
        manager.removeObserver(watcher);
        manager.init("ch1");
        manager.startDownLoad(1, new File(app.getFilesDir(), "one.apk"));
        await(() -> status(1) == DownloadStatus.completed);
        assertFalse(heard.isEmpty());
        assertTrue(removed.isEmpty());

        // removeObservers drops every watcher, so the second download notifies no one.
        manager.removeObservers();
        heard.clear();
        manager.startDownLoad(2, new File(app.getFilesDir(), "two.apk"));
        await(() -> status(2) == DownloadStatus.completed);
        assertTrue(heard.isEmpty());
    }

    private int startAndPause(File file) throws Exception {
        // Throttles the body, so the pause lands midway through the file.
        slow = true;
        manager.addObserver(watcher(heard));
        manager.init("ch1");
        manager.startDownLoad(1, file);
        await(this::progressed);
        manager.pause(1);
        await(() -> status(1) == DownloadStatus.paused);
        slow = false;
        // The byte count stored at the pause, which the resumed Range request is built from.
        return manager.getTask(1).currentLength;
    }

    private static boolean othersWrite(File file) throws Exception {
        return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE);
    }

    private boolean progressed() {
        // True once some notice shows bytes written, which proves the transfer is under way.
        return !heard.isEmpty() && last(heard).currentLength > 0;
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private byte[] addApp(int id) throws Exception {
        String url = base + "/f" + id;
        return addApp(id, url, url, url, true);
    }

    private byte[] addApp(int id, String url, String reurl, String reurl2, boolean rightMd5) throws Exception {
        // The size is 40000 + id and the Random is seeded with the id, so app 1 always gets the
        // same 40001 bytes and no two apps share a size.
        byte[] data = new byte[40000 + id];
        new Random(id).nextBytes(data);
        files.put("/f" + id, data);
        // The digest as 32 lowercase hex digits, with leading zeros kept by the width in the
        // format.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        apps.put(id, new JSONObject().put("appid", String.valueOf(id)).put("apptitle", "app" + id).put("appico", "")
                .put("packname", "com.example.app" + id).put("dburl", url).put("reurl", reurl).put("reurl2", reurl2)
                .put("md5v", rightMd5 ? md5 : "0" + md5.substring(1)).put("content_length", data.length).toString());
        return data;
    }

    private static DataWatcher watcher(final List<DalsariaDownEntry> heard) {
        return new DataWatcher() {
            @Override
            public void notifyUpdate(DalsariaDownEntry data) {
                heard.add(data);
            }
        };
    }

    private List<String> fileRequests() {
        List<String> result = new CopyOnWriteArrayList<>();
        for (String request : requests) {
            // Keeps file fetches plus the fallback lookup, dropping the domain, details and report
            // calls; Range entries such as "/f1 bytes=10239-" stay in.
            if (!request.endsWith(".php") || request.endsWith("new.php")) {
                result.add(request);
            }
        }
        return result;
    }

    private DownloadStatus status(int id) {
        DalsariaDownEntry task = manager.getTask(id);
        return task == null ? null : task.status;
    }

    private static String formValue(String form, String key) throws Exception {
        for (String pair : form.split("&")) {
            if (pair.startsWith(key + "=")) {
                // Decodes the matching field; null when the key is absent.
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    // the host creates the service and lists it as running
    private void createService() {
        // A new controller each call, so service refers to the service that is current.
        service = Robolectric.buildService(DownloadService.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        // Lists the service as running in the shadow ActivityManager, for code that checks whether
        // the service is up before starting it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    private void stopWorkers() throws Exception {
        // Reads the executor of the current service instance; shutdown lets queued tasks finish
        // before awaitTermination returns.
        ExecutorService executor = (ExecutorService) field(DownloadService.class, service.get(), "executor");
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        // Runs what the workers posted before they ended, so their status changes are visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the host's part: run what worker threads posted, start the service on each recorded intent, in that order
    private void await(Callable<Boolean> done) throws Exception {
        // Fails the test after 20 seconds instead of hanging.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Running posted work first can start more services, which the loop below then
            // delivers.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Each started intent is delivered to the service controller, as the system would
                // do.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Runs what startCommand posted, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives worker threads time between polls.
            Thread.sleep(10);
        }
    }

    private static Object field(Class<?> type, Object target, String name) throws Exception {
        // Reads a declared field of that exact class, including private ones; a null target reads
        // a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target writes a static field; setUp resets the singletons this way.
        field.set(target, value);
    }
}
