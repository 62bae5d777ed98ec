/*
 * Picks a folder for a download and names the file after the URL's MD5 hex plus .apk, so one URL
 * always maps to the same file name.
 */
package com.dalvino.downloader.util;

import android.content.Context;
import android.os.Environment;

import com.dalvino.downloader.DownloadConfig;
import com.dalvino.downloader.StorageChecker;

import java.io.File;

/**
 * 调用者没有给出文件路径时，下载文件的位置
 */
public class DownloadPaths {

    // 外部存储可写且剩余空间（MB）大于SDCARD_RESERVE时用其下的folderName，否则用缓存目录
    public static File resolveDownloadFile(String url, Context context) {
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + DownloadConfig.folderName;
        if (!StorageChecker.isWritable(folder) || DownloadConfig.getSDFreeSize(folder) <= DownloadConfig.SDCARD_RESERVE) {
            folder = DownloadConfig.getCachePath();
        }
        // Every call records the chosen folder globally before it returns, whichever branch was
        // taken.
        DownloadConfig.setSdcardRoot(folder);
        return new File(folder, Md5Util.md5Hex(url) + ".apk");
    }
}
