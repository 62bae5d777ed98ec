/*
 * Singleton entry point for downloads: creating it starts the download service, it builds a
 * download config when first needed, and startDownload sends each accepted entry to that service
 * as an intent. Calls that come too soon after the last accepted one are rejected. Observers and
 * entry removal go through the shared EntryManager, and file deletions are reported to the
 * listener held in CallbackHolder.
 */
package com.dalsaria.downloader;

import android.content.Context;
import android.content.Intent;

import com.dalsaria.downloader.manager.CallbackHolder;
import com.dalsaria.downloader.manager.EntryManager;
import com.dalsaria.downloader.manager.EntryObserver;
import com.dalvino.downloader.DownloadService;
import com.dalvino.downloader.entities.DownloadEntry;

import java.io.File;

public class Downloader {
    private Context context;
    /**
     * Created once by getInstance; the context from that first call is kept, and contexts passed
     * later are ignored.
     */
    private static Downloader instance;
    private DownloadConfig config;

    private Downloader(Context context) {
        this.context = context;
        this.context.startService(new Intent(this.context, DownloadService.class));
    }

    /**
     * Builds the config only when none exists, so a folder given after getConfig has already built
     * the default is ignored.
     */
    public void initConfig(String folder) {
        if (config == null) {
            config = new DownloadConfig.Builder(context)
                    .setFolderName(folder)
                    .build();
        }
    }

    public static synchronized Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader(context);
        }
        return instance;
    }

    public DownloadConfig getConfig() {
        if (config == null) {
            initConfig("DalsariaDownload");
        }
        return config;
    }

    public void startDownload(DownloadEntry entry) {
        if (canOperateNow()) {
            // The entry's filePath is overwritten with the config's file for its URL before the
            // entry goes into the intent with action code 1.
            entry.filePath = getConfig().getFile(entry.url).getPath();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("key_download_entry", entry);
            intent.putExtra("key_download_action", 1);
            context.startService(intent);
        }
    }

    private long lastEventTime = 0;

    private boolean canOperateNow() {
        boolean canOperateNow = true;
        long currentTimeMillis = System.currentTimeMillis();
        // The test is strictly greater: with a 500 ms interval and the last accepted call at 1000,
        // a call at 1500 is rejected and one at 1501 passes. Rejected calls leave the stamp
        // unchanged, and its initial 0 lets the first call through.
        if (currentTimeMillis - lastEventTime > getConfig().getMinOperateInterval()) {
            lastEventTime = currentTimeMillis;
        } else {
            canOperateNow = false;
        }
        return canOperateNow;
    }

    public void addObserver(EntryObserver observer) {
        EntryManager.getInstance(context).addObserver(observer);
    }

    public void removeObserver(EntryObserver observer) {
        EntryManager.getInstance(context).deleteObserver(observer);
    }

    /**
     * Both branches drop the entry without notifying observers, and the deletion callback runs
     * only when the file existed.
     */
    public void removeTask(boolean deleteFile, String name, String id) {
        if (deleteFile) {
            EntryManager.getInstance(context).removeEntry(id);
            File file = getConfig().getFile(name, context);
            if (file.exists()) {
                file.delete();
                if (CallbackHolder.getInstance().getCallback() != null) {
                    CallbackHolder.getInstance().getCallback().onFileDeleted(name, file);
                }
            }
        } else {
            EntryManager.getInstance(context).removeEntry(id);
        }
    }
}
