/*
 * Static file helpers for the downloader: a file name derived from a URL, the free space under a
 * path, and a write test for a directory that creates, fills and deletes a probe file.
 */
package com.dalsaria.downloader.util;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    public static String buildFileName(String url) {
        byte[] md5 = md5Digest(url.getBytes());
        // The MD5 bytes are read as a signed number, made non-negative and written in base 36,
        // then the text after the URL's last slash is appended. For a URL with no slash,
        // lastIndexOf gives -1 and the whole URL is appended.
        return new BigInteger(md5).abs().toString(36) + url.substring(url.lastIndexOf("/") + 1);
    }

    private static byte[] md5Digest(byte[] input) {
        byte[] result = null;
        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(input);
            result = md5Digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // MD5 algorithm not available
        }
        return result;
    }

    public static long getAvailableSize(String path) {
        long availableSize = 0;
        try {
            File f = new File(path);
            StatFs fs = new StatFs(f.getPath());
            // Held as a long so that available blocks times block size is multiplied in long; any
            // exception, such as a bad path, leaves the result at 0.
            long blockSize = fs.getBlockSize();
            availableSize = fs.getAvailableBlocks() * blockSize;
        } catch (Exception e) {
        }
        return availableSize;
    }

    public static boolean canWriteDirectory(String directory) {
        File f;
        boolean bret = false;
        f = new File(directory);
        if (f.isDirectory() || f.mkdirs()) {
            // 测试该目录是否可写
            f = new File(f, "dbmt.txt");
            try {
                // An existing probe file is deleted first so createNewFile can succeed; true is
                // returned only after the write completes and the stream is closed.
                if (f.exists())
                    f.delete();
                if (f.createNewFile()) {
                    try (OutputStream out = new FileOutputStream(f)) {
                        byte[] info = "abcdefghi!@#$%^".getBytes();
                        out.write(info);
                        out.flush();
                    }
                    Log.d("test", "SDPermission: f's length " + f.length());
                    f.delete();//删除文件
                    Log.d("test", "SDPermission: it has the permission to write");
                    bret = true;
                }
            } catch (FileNotFoundException ex) {
                Log.d("test", "SDPermission: fileNotFoundException");
            } catch (IOException ex) {
                Log.d("test", "SDPermission: IOException");
            }
        }
        return bret;
    }
}
