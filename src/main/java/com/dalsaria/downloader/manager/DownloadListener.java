/*
 * Receives entry changes from EntryManager.putEntry and file deletions from Downloader.removeTask.
 */
package com.dalsaria.downloader.manager;

import com.dalvino.downloader.entities.DownloadEntry;

import java.io.File;

public interface DownloadListener {
    void onEntryChanged(DownloadEntry entry);
    void onFileDeleted(String name, File file);
}
