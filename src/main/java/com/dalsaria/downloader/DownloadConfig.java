/*
 * Holds the download settings and decides where a downloaded file is stored. getFile uses external
 * storage under folderName only when that storage is mounted, the folder is writable and more than
 * sdcardReserve MB are free; otherwise it uses the context's cache directory. It records the
 * chosen directory in filePathDir, creates the directory and an empty file, and makes both
 * readable by all users. getFilePathDir therefore reports only the choice made by the most recent
 * getFile call. The Builder supplies fixed defaults, and only the folder name can be changed
 * through it.
 */
package com.dalsaria.downloader;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalsaria.downloader.util.FileUtils;

import java.io.File;

public class DownloadConfig {
    /**
     * Stays empty until getFile has run at least once.
     */
    private String filePathDir = "";
    private String folderName = "/DBDownload";
    private int maxDownloadTasks = 2;
    private int maxDownloadThreads = 1;
    private int minOperateInterval = 1 * 1000;
    private boolean recoverDownloadWhenStart = true;

    // free space in MB that external storage needs before it is used
    private final int sdcardReserve = 200;

    /**
     * The constructor sets every configurable field, so the initializer values above are always
     * replaced by the arguments, including a null folderName.
     */
    public DownloadConfig(String folderName, int maxDownloadTasks, int maxDownloadThreads, int minOperateInterval,
                           boolean recoverDownloadWhenStart, Context context) {
        this.folderName = folderName;
        this.maxDownloadTasks = maxDownloadTasks;
        this.maxDownloadThreads = maxDownloadThreads;
        this.minOperateInterval = minOperateInterval;
        this.recoverDownloadWhenStart = recoverDownloadWhenStart;
        this.context = context;
    }

    /**
     * Used by getFile when it is given a null context, and for the cache-directory fallback.
     */
    private Context context;

    public int getMaxDownloadTasks() {
        return maxDownloadTasks;
    }

    public int getMinOperateInterval() {
        return minOperateInterval;
    }

    public Context getContext() {
        return context;
    }

    public File getFile(String fileName) {
        return getFile(fileName, context);
    }

    /**
     * Example: storage is mounted and the folder is writable, but only 150 MB are free; 150 is not
     * above 200, so the file goes into the cache directory.
     */
    public File getFile(String fileName, Context context) {
        if (context == null) {
            context = this.context;
        }
        String status = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts, so a read-only mount or a missing card falls back
        // to the cache directory.
        boolean sdReadWrite = !TextUtils.isEmpty(status) && status.equals(Environment.MEDIA_MOUNTED);
        String path = Environment.getExternalStorageDirectory().toString().trim() + File.separator + folderName;
        boolean writable = FileUtils.canWriteDirectory(path);
        if (sdReadWrite) {
            // The comparison is strict, so exactly 200 MB free also falls back to the cache
            // directory.
            if (writable && getAvailableSpaceMb() > sdcardReserve) {
                filePathDir = path + File.separator;
            } else {
                filePathDir = context.getCacheDir().toString() + File.separator;
            }
        } else {
            filePathDir = context.getCacheDir().toString() + File.separator;
        }
        File fpdir = new File(filePathDir);
        // The result of mkdirs is ignored. If it fails, createNewFile below throws, that exception
        // is caught, and the File is still returned.
        if (!fpdir.exists()) {
            fpdir.mkdirs();
        }
        makeWorldReadable(fpdir);
        // The stored name is whatever FileUtils.buildFileName returns for the given name, which
        // may differ from the argument.
        fileName = FileUtils.buildFileName(fileName);
        File file = new File(filePathDir, fileName);
        try {
            // An existing file is kept as it is and not emptied, so earlier content survives a
            // second call.
            if (!file.exists()) {
                file.createNewFile();
            }
            makeWorldReadable(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }


    /**
     * Passing false for ownerOnly grants read, write and execute to every user. The boolean
     * results of these calls are ignored.
     */
    public void makeWorldWritable(String path) {
        File file = new File(path);
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
    }

    /**
     * Execute is added only for directories, because a directory without it cannot be entered or
     * listed by other users.
     */
    private static void makeWorldReadable(File file) {
        file.setReadable(true, false);
        if (file.isDirectory()) {
            file.setExecutable(true, false);
        }
    }

    public String getFilePathDir() {
        return filePathDir;
    }

    /**
     * Example: 25,600 available blocks × 4,096 bytes = 104,857,600 bytes, then /1024/1024 gives
     * 100 MB. Integer division rounds down, and any exception leaves 0, which sends getFile to the
     * cache directory.
     */
    public long getAvailableSpaceMb() {
        long availableSize = 0;
        try {
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = fs.getBlockSize();
            long availableBlocks = fs.getAvailableBlocks();
            availableSize = availableBlocks * blockSize / 1024 / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableSize;
    }

    @Override
    public String toString() {
        return "DownloadConfig{" +
                "filePathDir='" + filePathDir + '\'' +
                ", folderName='" + folderName + '\'' +
                ", max_download_tasks=" + maxDownloadTasks +
                ", max_download_threads=" + maxDownloadThreads +
                ", min_operate_interval=" + minOperateInterval +
                ", recoverDownloadWhenStart=" + recoverDownloadWhenStart +
                ", mContext=" + context +
                ", SDCARD_RESERVER=" + sdcardReserve +
                '}';
    }

    /**
     * The defaults are 2 tasks, 1 thread, an interval of 1000 and recovery on. Only the folder
     * name has a setter.
     */
    public static class Builder {
        private int maxDownloadTasks;
        private int maxDownloadThreads;
        private int minOperateInterval;
        private String folderName;
        private boolean recoverDownloadWhenStart;
        private Context context;

        private void init(Context context,
                          int maxDownloadTasks,
                          int maxDownloadThreads,
                          int minOperateInterval,
                          boolean recoverDownloadWhenStart) {
            this.context = context;
            this.maxDownloadTasks = maxDownloadTasks;
            this.maxDownloadThreads = maxDownloadThreads;
            this.minOperateInterval = minOperateInterval;
            this.recoverDownloadWhenStart = recoverDownloadWhenStart;
        }

        public Builder(Context context) {
            init(context,2, 1, 1 * 1000, true);
        }

        public Builder setFolderName(String folderName) {
            this.folderName = folderName;
            return this;
        }

        /**
         * folderName is null unless setFolderName was called first.
         */
        public DownloadConfig build() {
            return new DownloadConfig(folderName,
                    maxDownloadTasks, maxDownloadThreads, minOperateInterval, recoverDownloadWhenStart,context);
        }

    }
}
