/*
 * Closes any Closeable, skipping null and ignoring IOException, so it can sit in finally blocks.
 */
package com.dalsaria.euthenia.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * IO 工具
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
