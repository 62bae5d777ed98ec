/*
 * Robolectric tests that run the downloader end to end against a local MockWebServer. Setup resets
 * static singletons and the service's queues. It also registers a listener that records each entry
 * change as "id status" into told, and routes every HTTP request to the mock server through the
 * proxy system properties. Tests start downloads and then call await, which runs posted
 * main-looper work and feeds started-service intents to a created DownloadService until a
 * condition holds. Files are served from the files map by request path, and the checks compare
 * stored bytes, entries and recorded events.
 */
package com.dalsaria.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dalsaria.downloader.manager.CallbackHolder;
import com.dalsaria.downloader.manager.DownloadListener;
import com.dalsaria.downloader.manager.EntryManager;
import com.dalsaria.downloader.manager.EntryObserver;
import com.dalsaria.downloader.util.FileUtils;
import com.dalsaria.downloader.util.Throttle;
import com.dalsaria.update.bean.UpdateInfo;
import com.dalsaria.update.net.UpdateDownloader;
import com.dalvino.downloader.DownloadService;
import com.dalvino.downloader.entities.DownloadEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Bodies served by the dispatcher, keyed by URL path. It is a concurrent map because server
     * threads read it while the test writes it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Events from the global listener, in arrival order. It is a copy-on-write list because
     * download threads append to it while the test thread reads.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private ServiceController<DownloadService> service;
    private Downloader downloader;

    @Before
    public void setUp() throws Exception {
        // singletons live on between tests of one sandbox
        for (String name : new String[]{"com.dalvino.downloader.DownloadEntryStore",
                "com.dalvino.downloader.DownloadEntryCache", EntryManager.class.getName(), Downloader.class.getName()}) {
            // Nulling each static instance makes the next getInstance call build a fresh one for
            // this test.
            field(Class.forName(name), "instance").set(null, null);
        }
        // The static context, the service's static task map and its waiting queue also outlive a
        // test, so they are reset as well.
        com.dalvino.downloader.DownloadConfig.context = null;
        ((Map<?, ?>) field(DownloadService.class, "runningTasks").get(null)).clear();
        ((Collection<?>) field(DownloadService.class, "waitingQueue").get(null)).clear();
        // Records every entry change and file deletion in told, in the same text format the
        // observer helper uses, so the lists can be compared directly.
        CallbackHolder.getInstance().callback = new DownloadListener() {
            @Override
            public void onEntryChanged(DownloadEntry entry) {
                told.add(entry.id + " " + entry.status);
            }

            @Override
            public void onFileDeleted(String name, File file) {
                told.add("deleted " + name + " " + file);
            }
        };
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the path of the request target is used, so any host sent through the proxy
                // gets the file. A proxied request line holds a full URL, and URI.create handles
                // both that form and a bare path.
                byte[] data = files.get(URI.create(request.getRequestLine().split(" ")[1]).getPath());
                // Paths with no registered body get a 404.
                return data == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(data));
            }
        });
        server.start();
        // These proxy properties point plain HTTP at the mock server, so hosts that do not exist
        // still reach it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Registers 1000 free blocks for the cache directory, where downloads land when no test
        // has marked external storage as mounted.
        ShadowStatFs.registerStats(app.getCacheDir(), 1000, 1000, 1000);
        downloader = Downloader.getInstance(app);
        // the host creates the service and lists it as running
        service = Robolectric.buildService(DownloadService.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        // Listing the component makes code that asks ActivityManager for running services see
        // DownloadService as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    @After
    public void tearDown() throws Exception {
        // The properties are cleared so later tests do not route HTTP to a stopped server.
        server.shutdown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startDownloadFillsGetFilesFileAndTellsObserversAndTheListenerThenRemoveTaskDeletesIt() throws Exception {
        // A 30001-byte random body served at /a.apk.
        byte[] data = addFile("/a.apk", 1);
        String url = server.url("/a.apk").toString();
        List<String> observed = new CopyOnWriteArrayList<>();
        // Two observers are added and one removed. If removal failed, observed would hold each
        // event twice and no longer equal told.
        EntryObserver removed = observer(observed);
        downloader.addObserver(observer(observed));
        downloader.addObserver(removed);
        downloader.removeObserver(removed);
        // Entry 1 carries the body's MD5 and its exact length.
        downloader.startDownload(new DownloadEntry("1", url, null, null, ByteString.of(data).md5().hex(), data.length));
        // within the minimum interval
        downloader.startDownload(new DownloadEntry("2", url, null, null, null, 0));
        // Waits until the listener reports entry 1 as completed, running the host's part in the
        // meantime.
        await(() -> told.contains("1 completed"));

        // The config maps the URL to a file in the cache directory, and that file holds exactly
        // the served bytes.
        File file = downloader.getConfig().getFile(url);
        assertEquals(app.getCacheDir(), file.getParentFile());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // Observers hear the same events, in the same order, as the listener.
        assertEquals(told, observed);
        // The second start was dropped, so no entry 2 exists.
        assertNull(entry("2"));

        // Removing without deletion drops the entry but keeps the file. Removing with deletion
        // removes the file, and the listener's last event is the deletion message with the URL and
        // file.
        downloader.removeTask(false, url, "1");
        assertNull(entry("1"));
        assertTrue(file.exists());
        downloader.removeTask(true, url, "1");
        assertFalse(file.exists());
        assertEquals("deleted " + url + " " + file, told.get(told.size() - 1));
    }

    @Test
    public void getFileTakesTheExternalFolderOnlyWhenMountedAndOverTheReserve() {
        DownloadConfig config = downloader.getConfig();
        File external = Environment.getExternalStorageDirectory();
        // With storage mounted, only free space decides the folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With 51200 available blocks the cache directory is still returned. With 300 blocks more,
        // the external DalsariaDownload folder is chosen instead.
        ShadowStatFs.registerStats(external, 60000, 60000, 51200);
        assertEquals(app.getCacheDir(), config.getFile("http://x.example/a.apk").getParentFile());
        ShadowStatFs.registerStats(external, 60000, 60000, 51500);
        assertEquals(new File(external, "DalsariaDownload"), config.getFile("http://x.example/a.apk").getParentFile());
    }

    @Test
    public void updateDownloadsTheMarketCopyAndTheDirectLinkEachCheckedAgainstItsMd5() throws Exception {
        // Two bodies of different lengths, 30002 and 30003 bytes, served at separate paths.
        byte[] market = addFile("/m.apk", 2);
        byte[] direct = addFile("/d.apk", 3);
        UpdateInfo info = new UpdateInfo();
        info.appid = "7";
        info.apk_url = server.url("/d.apk").toString();
        info.md5v = ByteString.of(direct).md5().hex();
        info.content_length = direct.length;
        info.dalvino = new UpdateInfo.Dalvino();
        info.dalvino.appid = "8";
        // This host is reached only through the proxy set in setUp, which serves /m.apk for it.
        info.dalvino.dbsc_downurl = "http://down.market.example/m.apk";
        info.dalvino.md5v = ByteString.of(market).md5().hex();
        info.dalvino.content_length = market.length;
        // Calls once with each flag value. Between the calls, lastEventTime is reset to 0 so the
        // second call is not dropped as too soon, the way the second start in the first test was.
        UpdateDownloader.startDownload(app, info, true);
        field(Downloader.class, "lastEventTime").set(downloader, 0L);
        UpdateDownloader.startDownload(app, info, false);
        // Both ids, 8 from the market part and 7 from the direct link, must complete, and each
        // stored file must match its own bytes.
        await(() -> told.contains("8 completed") && told.contains("7 completed"));

        assertArrayEquals(market, Files.readAllBytes(new File(entry("8").filePath).toPath()));
        assertArrayEquals(direct, Files.readAllBytes(new File(entry("7").filePath).toPath()));
    }

    @Test
    public void fileUtilsAndThrottle() throws Exception {
        // Built names keep the URL's last segment but differ for different paths that share it.
        String name = FileUtils.buildFileName("http://x.example/v1/a.apk");
        assertTrue(name.endsWith("a.apk"));
        assertFalse(name.equals(FileUtils.buildFileName("http://x.example/v2/a.apk")));
        File dir = new File(app.getFilesDir(), "new/dir");
        // canWriteDirectory must create the missing nested directories here, since the next line
        // creates a file inside them.
        assertTrue(FileUtils.canWriteDirectory(dir.getPath()));
        new File(dir, "f").createNewFile();
        // A path whose parent is a regular file cannot become a writable directory.
        assertFalse(FileUtils.canWriteDirectory(new File(dir, "f/sub").getPath()));
        ShadowStatFs.registerStats(dir, 10, 10, 3);
        // Available size is available blocks times block size, here 3 * ShadowStatFs.BLOCK_SIZE.
        assertEquals(3L * ShadowStatFs.BLOCK_SIZE, FileUtils.getAvailableSize(dir.getPath()));

        Throttle throttle = Throttle.getInstance();
        // With lastTime set 100 ms back, the first check passes and a second check right after it
        // fails, so a passing check restarts the interval.
        field(Throttle.class, "lastTime").set(throttle, System.currentTimeMillis() - 100);
        assertTrue(throttle.isIntervalElapsed());
        assertFalse(throttle.isIntervalElapsed());
    }

    /**
     * Observer that writes the same "id status" text as the listener registered in setUp.
     */
    private static EntryObserver observer(final List<String> heard) {
        return new EntryObserver() {
            @Override
            public void onEntryUpdated(DownloadEntry entry) {
                heard.add(entry.id + " " + entry.status);
            }
        };
    }

    /**
     * Returns the entry stored under the id, or null if there is none.
     */
    private DownloadEntry entry(String id) {
        return EntryManager.getInstance(app).getEntry(id);
    }

    /**
     * A seeded Random gives the same bytes on every run, and the size of 30000 + seed gives each
     * file a distinct length.
     */
    private byte[] addFile(String path, int seed) {
        byte[] data = new byte[30000 + seed];
        new Random(seed).nextBytes(data);
        files.put(path, data);
        return data;
    }

    // the host's part: run what worker threads posted, start the service on each recorded intent
    private void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 20 seconds and fails the test on timeout.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Runs the tasks that worker threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Delivers each intent passed to startService to the created service, because the
            // shadow application only records them.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /**
     * Gives reflection access to a private or static field. setAccessible lets the tests read and
     * overwrite it.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
