package com.dalsaria.euthenia.core.api.view;

/**
 * 广告视图
 *
 * @param <T> 广告数据
 */
public interface IAdView<T> {
}
