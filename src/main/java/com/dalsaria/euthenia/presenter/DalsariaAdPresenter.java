package com.dalsaria.euthenia.presenter;

import com.dalsaria.euthenia.core.source.cache.VideoCacheManager;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdContentNetEntity;

/**
 * 广告展示结果的处理
 */
public class DalsariaAdPresenter {

    /**
     * 素材播放出错:删除它的缓存视频
     */
    public void handleContentError(DalsariaAdContentNetEntity content) {
        // The delete result is ignored, and a null content throws NullPointerException.
        VideoCacheManager.deleteCachedVideo(content.getId());
    }
}
