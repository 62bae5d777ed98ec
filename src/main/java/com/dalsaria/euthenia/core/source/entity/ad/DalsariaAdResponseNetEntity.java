/*
 * Ad endpoint response. It extends the remote AdEntity, so the shared common attributes come with
 * it, and it is the data type that AdData wraps.
 */
package com.dalsaria.euthenia.core.source.entity.ad;

import com.dalsaria.euthenia.core.data.remote.entity.AdEntity;

/**
 * 广告接口的响应
 */
public class DalsariaAdResponseNetEntity extends AdEntity {
    private DalsariaAdInfoNetEntity adInfo;
    private DalsariaMediaInfoNetEntity mediaInfo;
    /**
     * 非 0 时始终显示应用图标
     */
    private Integer iconAlwaysShowFlag;

    public DalsariaAdInfoNetEntity getAdInfo() {
        return adInfo;
    }

    public DalsariaMediaInfoNetEntity getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Returned boxed and may be null, so check for null before comparing it with 0.
     */
    public Integer getIconAlwaysShowFlag() {
        return iconAlwaysShowFlag;
    }
}
