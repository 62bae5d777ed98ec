/*
 * Keeps the downloader's shared settings and the app and device identity in one lazily created
 * instance, next to static helpers for storage paths, free space and file permissions. The static
 * context must be set before init runs, since init reads package and version data through it;
 * getCachePath reads it and getDownloadFile falls back on it. The report and detail URLs are built
 * on the custom base URL, or on the reserve one when the custom URL is null or empty. The storage
 * helpers query StatFs and return zero when that fails.
 */
package com.dalvino.downloader;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalvino.downloader.util.DeviceInfo;
import com.dalvino.downloader.entities.DownloadEntry;

import java.io.File;
import java.io.IOException;

public class DownloadConfig {

    final static CharSequence apiHost = "api.store.example";
    final static CharSequence host = "cdn.store.example";
    /**
     * Shared application context; DownloadManager.initialize stores it only while it is still
     * null, so later initialize calls keep the first value.
     */
    public static Context context;
    public final static String folderName = "/store_sdk_download";
    public static int SDCARD_RESERVE = 200;
    private static String sdcardRoot = "";
    /**
     * Volatile so the double-checked locking in getConfig never hands another thread a half-built
     * instance.
     */
    private static volatile DownloadConfig instance;

    private String chanel;

    private String model;

    private String vcode;

    private String vname;

    /**
     * Null and empty both come back as null, so callers only test for null before falling back to
     * the reserve URL.
     */
    public String getCustomUrl() {
        return TextUtils.isEmpty(customUrl) ? null : customUrl;
    }

    public String getCustomReserveUrl() {
        return TextUtils.isEmpty(customReserveUrl) ? null : customReserveUrl;
    }

    private String packageName;

    private String sdkinfo;

    private String trans;

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }

    public String getSdkinfo() {
        return sdkinfo;
    }

    public void setSdkinfo(String sdkinfo) {
        this.sdkinfo = sdkinfo;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVcode(String vcode) {
        this.vcode = vcode;
    }

    public void setVname(String vname) {
        this.vname = vname;
    }


    /**
     * With the default of 1, DownloadService runs one download at a time and queues the rest.
     */
    private int maxDownloadTasks = 1;

    private int maxDownloadThreads = 1;

    /**
     * Milliseconds; DownloadManager refuses an operation unless more than this has passed since
     * the last accepted one.
     */
    private int minOperateInterval = 500;

    /**
     * When true, entries left downloading or waiting go back through startOrQueue as the service
     * is created, instead of only being saved as paused or idle.
     */
    private boolean recoverDownloadWhenStart = true;

    private String customUrl = "";

    private String customReserveUrl = "";

    /**
     * @param api 可传null
     */
    public void setCustomUrl(String api) {
        customUrl = api;
    }

    /**
     * @param api 可传null
     */
    public void setCustomReserveUrl(String api) {
        customReserveUrl = api;
    }

    public void setMaxDownloadTasks(int maxDownloadTasks) {
        this.maxDownloadTasks = maxDownloadTasks;
    }

    private DownloadConfig() {
    }

    /**
     * Runs chmod 755 on the path as a child process and blocks until it exits; the path is passed
     * as its own argument, so no shell parses it. Errors are only printed.
     */
    public static void comm(String path) {
        String[] cmd = {"chmod", "755", path};
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return null 表示 context 为空或无法获取缓存目录
     */
    public static String getCachePath() {
        if (context != null) {
            File file = context.getCacheDir();
            if (file != null) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * @param path 磁盘路径
     * @return 总空间，可用空间
     */
    public static long[] getCacheSpace(String path) {
        // Results are in bytes; block counts are widened to long before multiplying, so 4096-byte
        // blocks times 1000 available blocks give 4096000 without int overflow.
        long blockSize;
        long totalBlocks;
        long availableBlocks;

        long[] space = {0, 0};
        try {
            File file = new File(path);
            StatFs statFs = new StatFs(file.getAbsolutePath());
            blockSize = statFs.getBlockSize();
            totalBlocks = statFs.getBlockCount();
            availableBlocks = statFs.getAvailableBlocks();
            space[0] = totalBlocks * blockSize;
            space[1] = availableBlocks * blockSize;
        } catch (Exception e) {

        }
        // Any failure, such as a missing path, leaves {0, 0}, so a zero total can also mean the
        // size is unknown.
        return space;
    }

    public static long getSDFreeSize(String folder) {
        long size = 0;
        try {
            StatFs statFs = new StatFs(folder);
            long blockSize = statFs.getBlockSize();
            long blocks = statFs.getAvailableBlocks();
            // Whole megabytes by integer division: 300000 blocks of 4096 bytes is 1228800000
            // bytes, 1171.875 MB, returned as 1171; failures return 0.
            size = (blocks * blockSize) / 1024 / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static String getSdcardRoot() {
        return sdcardRoot;
    }

    public static void setSdcardRoot(String sdcardRoot) {
        DownloadConfig.sdcardRoot = sdcardRoot;
    }

    public static DownloadConfig getConfig() {

        // The outer check keeps later calls lock-free; the inner one stops two threads that both
        // saw null from creating two instances.
        if (instance == null) {
            synchronized (DownloadConfig.class) {
                if (instance == null) {
                    instance = new DownloadConfig();
                }
            }
        }

        return instance;
    }

    /**
     * Fills the identity fields and resets trans to "0"; context must be set first, because its
     * getPackageName call dereferences it.
     */
    void init(String channel) {
        trans = "0";
        model = DeviceInfo.getModel();
        // Strips every space, so a model reported as "X 10 Pro" becomes "X10Pro".
        model = model.replace(" ", "");
        this.chanel = channel;
        vcode = Integer.toString(DeviceInfo.getVersionCode(context));
        packageName = context.getPackageName();
        vname = DeviceInfo.getVersionName(context, packageName);
        sdkinfo = DeviceInfo.getSystemVersion();
    }

    public int getMinOperateInterval() {
        return minOperateInterval;
    }

    public boolean isRecoverDownloadWhenStart() {
        return recoverDownloadWhenStart;
    }

    public int getMaxDownloadThreads() {
        return maxDownloadThreads;
    }

    public int getMaxDownloadTasks() {
        return maxDownloadTasks;
    }

    public String getChanel() {
        return chanel;
    }

    public void setChanel(String chanel) {
        this.chanel = chanel;
    }

    /**
     * A null context falls back to the shared one; the result is null when no entry exists for the
     * id or its filePath is empty.
     */
    public File getDownloadFile(String id, Context context) {
        DownloadEntry entry = DownloadEntryStore.getInstance(
                (context == null) ? DownloadConfig.context : context).getEntry(id);
        return (entry != null && !TextUtils.isEmpty(entry.filePath)) ? new File(entry.filePath) : null;
    }

    public String getModel() {
        return model;
    }

    public String getVcode() {
        return vcode;
    }

    public String getVname() {
        return vname;
    }

    public String getReportDownUrl() {
        return (getCustomUrl() == null ? getCustomReserveUrl() : getCustomUrl()) + "/apinew/sdkdownnum.php";
    }

    /**
     * ids is appended as given, so callers pass a comma-separated list; ids "12,15" yield the base
     * followed by /dbapinew/sdkview.php?ids=12,15.
     */
    public String getDetail(StringBuilder ids) {
        return (getCustomUrl() == null ? getCustomReserveUrl() : getCustomUrl()) + "/dbapinew/sdkview.php?ids=" + ids;
    }

    public String getPackageName() {
        return packageName;
    }


}
