package com.dalvino.downloader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalvino.downloader.DownloadManager;
import com.dalvino.downloader.DownloadService;
import com.dalvino.downloader.entities.DalsariaDownEntry;
import com.dalvino.downloader.entities.DownloadStatus;
import com.dalvino.downloader.entities.DownloadTaskEntry;
import com.dalvino.downloader.notify.DataWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Collections;

/**
 * The store download SDK's example. Robolectric stands in for the Android host, and this class does the host's
 * part: it runs DownloadService on the intents that the SDK records. Against the running stub store server
 * (stubs/StoreServer.java, reached through the JVM proxy), it inits the SDK, downloads the apps 1 and 2, prints
 * the progress that its DataWatcher hears, then getAllTasks(). Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDownloadExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DownloadService> service;
    private int startId;

    @Test
    public void run() throws Exception {
        DownloadManager manager = DownloadManager.getInstance(app);
        // the host creates the service once and lists it as running
        service = Robolectric.buildService(DownloadService.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        manager.init("example");
        manager.addObserver(new DataWatcher() {
            @Override
            public void notifyUpdate(DalsariaDownEntry data) {
                System.out.printf("%s %s %.0f%% (%d of %d bytes)%n",
                        data.name, data.status, data.progress, data.currentLength, data.totalLength);
            }
        });
        File folder = app.getFilesDir();
        manager.startDownLoad(new DownloadTaskEntry(1, new File(folder, "app1.apk")),
                new DownloadTaskEntry(2, new File(folder, "app2.apk")));

        long deadline = System.currentTimeMillis() + 120_000;
        while (completed(manager) < 2 && System.currentTimeMillis() < deadline) {
            runHost();
            Thread.sleep(20);
        }
        runHost();
        for (DalsariaDownEntry task : manager.getAllTasks()) {
            System.out.println(task);
        }
    }

    private static int completed(DownloadManager manager) {
        int count = 0;
        for (DalsariaDownEntry task : manager.getAllTasks()) {
            count += task.status == DownloadStatus.completed ? 1 : 0;
        }
        return count;
    }

    // the host's part: start the service on each recorded intent, run what worker threads posted
    private void runHost() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
