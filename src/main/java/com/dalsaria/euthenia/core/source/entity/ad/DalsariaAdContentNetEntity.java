/*
 * Ad material with an id, which also names its cached video file, and image and video URLs.
 */
package com.dalsaria.euthenia.core.source.entity.ad;

/**
 * 广告素材
 */
public class DalsariaAdContentNetEntity {
    private String id;
    private String imageUrl;
    private String videoUrl;

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
