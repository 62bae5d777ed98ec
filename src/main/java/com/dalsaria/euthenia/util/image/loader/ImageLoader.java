/*
 * Singleton that downloads an image over HTTP on the calling thread and decodes it to a bitmap.
 * The call blocks, so callers must run it off the main thread, where Android forbids network
 * access.
 */
package com.dalsaria.euthenia.util.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalsaria.euthenia.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片加载
 */
public final class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    private static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * 在当前线程下载并解码图片
     *
     * @return 图片,失败时为 null
     */
    public Bitmap loadBitmapSync(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, so a null result can mean
                // either a failed download or a body that is not an image.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.logError(TAG, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
