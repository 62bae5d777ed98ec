/*
 * Holds one download request as two final values, set only by the constructor and read back
 * through getters.
 */
package com.dalvino.downloader.entities;

import java.io.File;

/**
 * 要下载的任务：商店的应用id和文件存储路径（可为null）
 */
public class DownloadTaskEntry {
    private final int id;
    private final File path;

    public DownloadTaskEntry(int id, File path) {
        this.id = id;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public File getFile() {
        return path;
    }
}
