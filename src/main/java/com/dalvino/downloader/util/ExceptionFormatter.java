/*
 * Helpers for error text: format renders a throwable with its full stack trace into a string, and
 * log writes a message to Logcat at error level.
 */
package com.dalvino.downloader.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionFormatter {

    // 异常及其堆栈的文本
    public static String format(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void log(String message) {
        // String.valueOf turns a null message into the text null.
        Log.e("storeDownloader", String.valueOf(message));
    }
}
