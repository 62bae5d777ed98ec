/*
 * Recycles a bitmap once; null or already recycled bitmaps are skipped, so a second call does
 * nothing.
 */
package com.dalsaria.euthenia.util;

import android.graphics.Bitmap;

/**
 * 位图工具
 */
public final class BitmapUtil {
    private BitmapUtil() {
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
