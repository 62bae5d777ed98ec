/*
 * Wraps an ad entity for view binding and records when the model was created.
 */
package com.dalsaria.euthenia.core.view.model;

import android.os.SystemClock;

import com.dalsaria.euthenia.core.data.remote.entity.AdEntity;

/**
 * 视图绑定用的广告模型
 */
public class AdModel<T extends AdEntity> {
    private final T data;
    /**
     * elapsedRealtime counts from boot, including deep sleep, and is not affected by wall-clock
     * changes.
     */
    private final long createdTime = SystemClock.elapsedRealtime();

    public AdModel(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * @return 模型创建后经过的毫秒数
     */
    public long getElapsedTime() {
        // Example: created at 10,000 and called at 13,500, the method returns 3,500.
        return SystemClock.elapsedRealtime() - createdTime;
    }
}
