/*
 * Ad data built from the network response plus one background bitmap, which starts null and is set
 * separately after construction by whoever loads it.
 */
package com.dalsaria.euthenia.ui.style.video;

import android.graphics.Bitmap;

import com.dalsaria.euthenia.core.ad.data.AdData;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdResponseNetEntity;

/**
 * 视频广告数据:加上背景图
 */
public class VideoAdData extends AdData {
    private Bitmap backgroundBitmap;

    public VideoAdData(DalsariaAdResponseNetEntity response) {
        super(response);
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
    }
}
