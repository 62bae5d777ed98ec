/*
 * Callback interface the caller implements. Its methods receive download entries, package names,
 * status and response codes, log text, and a URL with a file.
 */
package com.dalvino.downloader.notify;

import com.dalvino.downloader.entities.DownloadEntry;

import java.io.File;

/**
 * 下载过程的日志和异常监听，由SDK的调用者实现
 */
public interface IOExceptionListener {
    void reportProgressLog(String taskId, DownloadEntry entry, String log, int status, int retcode, String packName);

    void onResponseCode(int responseCode, String packName);

    void onNoMemory(DownloadEntry entry);

    void uploadFile(String url, File file);
}
