package com.dalsaria.euthenia.core.source.cache;

import com.dalsaria.euthenia.manager.DalsariaAdManager;

import java.io.File;

/**
 * 开屏视频缓存,以素材 id 为文件名存放在应用的缓存目录
 */
public final class VideoCacheManager {
    private VideoCacheManager() {
    }

    /**
     * The path is returned whether or not the file exists.
     */
    public static String getCachedVideoPath(String id) {
        return cachedVideo(id).getPath();
    }

    /**
     * Returns false when the file is absent or cannot be deleted.
     */
    public static boolean deleteCachedVideo(String id) {
        return cachedVideo(id).delete();
    }

    private static File cachedVideo(String id) {
        // Requires DalsariaAdManager.init to have run first; before that the application context
        // is null and this throws NullPointerException.
        return new File(DalsariaAdManager.getInstance().getApplicationContext().getCacheDir(), id);
    }
}
