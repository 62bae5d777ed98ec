/*
 * Debug and error logging gated by the build's ENABLE_LOG flag; String.valueOf lets a null message
 * or throwable print as text instead of failing.
 */
package com.dalsaria.euthenia.util.log;

import android.util.Log;

import com.dalsaria.euthenia.BuildConfig;

/**
 * 日志输出,仅在 {@link BuildConfig#ENABLE_LOG} 时打印
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String message) {
        if (BuildConfig.ENABLE_LOG) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logError(String tag, Throwable throwable) {
        if (BuildConfig.ENABLE_LOG) {
            Log.e(tag, String.valueOf(throwable), throwable);
        }
    }
}
