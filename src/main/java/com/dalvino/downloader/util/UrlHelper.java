/*
 * Percent-encodes a download URL one character at a time. ASCII characters other than space pass
 * through untouched.
 */
package com.dalvino.downloader.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlHelper {

    // 下载地址中的空格和非ASCII字符编码后才能用于new URL
    public static String normalize(String url) {
        StringBuilder builder = new StringBuilder();
        // Steps by code point, so a surrogate pair is encoded as one character.
        for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
            int c = url.codePointAt(i);
            if (c == ' ') {
                // Writes %20 here rather than the + that URLEncoder would give.
                builder.append("%20");
            } else if (c > 127) {
                try {
                    // For example, é becomes %C3%A9, one escape for each of its two UTF-8 bytes.
                    builder.append(URLEncoder.encode(new String(Character.toChars(c)), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                builder.append((char) c);
            }
        }
        return builder.toString();
    }
}
