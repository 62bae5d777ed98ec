/*
 * Base ad entity holding the shared attributes. common may be null.
 */
package com.dalsaria.euthenia.core.data.remote.entity;

/**
 * 广告数据实体
 */
public class AdEntity {
    private AdCommon common;

    public AdCommon getCommon() {
        return common;
    }
}
