package com.dalsaria.euthenia.core.source.net.config;

/**
 * 广告转换器的网络配置
 */
public class NetworkConfiguration {
}
