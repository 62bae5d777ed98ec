/*
 * Tests whether a directory can be written by creating it if needed, then creating, writing,
 * closing and deleting a small probe file named dbmt.txt. It returns true only after the probe was
 * created and written. A failed mkdirs, a failed create or an IO error all give false, and each
 * path is passed to DownloadConfig.comm first.
 */
package com.dalvino.downloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageChecker
{
    // 判断路径是否可写
    public static boolean isWritable(String path)
    {
        boolean result = false;

        File directory = new File(path);
        DownloadConfig.comm(directory.getAbsolutePath());

        // An existing directory is used as is; otherwise a failed mkdirs ends the check with
        // false.
        if (!directory.isDirectory())
        {
            if (!directory.mkdirs())
            {
                return result;
            }
        }

        File tempFile = new File(path, "dbmt.txt");
        DownloadConfig.comm(tempFile.getAbsolutePath());

        try
        {
            // A stale probe is deleted first so createNewFile can succeed.
            if(tempFile.exists())
            {
                tempFile.delete();
            }
            // If createNewFile returns false, the result stays false.
            if (tempFile.createNewFile())
            {
                // try-with-resources closes the stream before the probe is deleted.
                try (OutputStream out = new FileOutputStream(tempFile)) {
                    out.write("abcdefghi!@#$%^".getBytes());
                    out.flush();
                }
                // The delete result is not checked, so true is returned even if the probe remains.
                tempFile.delete();
                result = true;
            }
        }
        catch (FileNotFoundException e)
        {
            result = false;
        }
        catch (IOException e)
        {
            result = false;
        }

        return result;
    }
}
