/*
 * Listener passed unchanged from DownloadTask into each DownloadWorker; the worker decides what
 * text it receives.
 */
package com.dalvino.downloader;

public interface FileCallback {
    void onFileReady(String message);
}
