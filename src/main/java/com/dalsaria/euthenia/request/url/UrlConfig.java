/*
 * Builds endpoint URLs from a static host table, with the host chosen by a channel read once when
 * the class loads. initHosts fills the table with primary-domain hosts for three channel groups.
 * Each getter picks the OS group for channel "alidb", the game group for "aligamedb" and otherwise
 * the default group, then appends a fixed path. switchUrl moves a URL between the primary and
 * fallback domains and stores the new host in the table, so later getters return it. Calling a
 * getter before initHosts gives URLs starting with "null".
 */
package com.dalsaria.euthenia.request.url;

import android.text.TextUtils;

import com.dalsaria.euthenia.core.common.exception.RequestException;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.util.log.Logger;

import java.util.HashMap;

/**
 * 配置类
 *
 */
public final class UrlConfig {

    /**
     * 主域名
     */
    public static final String PRIMARY_DOMAIN = ".primary.example";
    /**
     * 切换用的备用域名
     */
    public static final String FALLBACK_DOMAIN = ".fallback.example";

    private static final String TEST_URL = "https://staging.example";

    /**
     * 游戏渠道的接口 host 键
     */
    private static final String GAME_SW_KEY = "eyungamesw";
    private static final String GAME_API_KEY = "eyungameapi";
    private static final String GAME_SDK_KEY = "eyungamesdk";

    /**
     * OS 渠道的接口 host 键
     */
    private static final String OS_SDK_KEY = "eyunossdk";
    private static final String OS_API_KEY = "eyunosapi";
    private static final String OS_SW_KEY = "eyunossw";

    /**
     * 默认渠道的接口 host 键
     */
    private static final String SDK_KEY = "esdk";
    private static final String API_KEY = "eapi";
    private static final String SW_KEY = "esw";


    /**
     * 渠道名,决定使用哪组接口 host
     */
    private static final String channel = DalsariaAdManager.getInstance().getChannel();

    /**
     * 保存域名地址 静态化
     */
    private static HashMap<String, String> hostMap = new HashMap<>(16);

    /**
     * 初始化域名(默认使用主域名)
     */
    public static void initHosts() {

        /**
         * 游戏渠道域名
         */
        hostMap.put(GAME_SW_KEY, "http://eyungamesw.primary.example");
        // Hosts have no trailing slash, because every getter appends a path that starts with "/".
        hostMap.put(GAME_API_KEY, "http://eyungameapi.primary.example");
        hostMap.put(GAME_SDK_KEY, "https://eyungamesdk.primary.example");

        /**
         * OS 渠道域名
         */
        hostMap.put(OS_SDK_KEY, "https://eyunossdk.primary.example");
        // Schemes differ between hosts, and switchUrl keeps whichever scheme the URL already has.
        hostMap.put(OS_API_KEY, "http://eyunosapi.primary.example");
        hostMap.put(OS_SW_KEY, "http://eyunossw.primary.example");

        /**
         * 默认渠道域名
         */
        hostMap.put(SDK_KEY, "https://esdk.primary.example");
        hostMap.put(API_KEY, "http://eapi.primary.example");
        hostMap.put(SW_KEY, "http://esw.primary.example");

    }


    private UrlConfig() {
    }

    /**
     * 获取素材信息
     *
     * @return url
     */
    public static String getMaterialsUrl() {
        // Nested ternary: for channel "aligamedb" the first test fails and the second matches. The
        // result is the eyungamesdk host plus /dbGold/v1/getMaterials.do.
        return "alidb".equals(channel) ? hostMap.get(OS_SDK_KEY) + "/dbGold/v1/getMaterials.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_SDK_KEY) + "/dbGold/v1/getMaterials.do" : hostMap.get(SDK_KEY) + "/dbGold/v1/getMaterials.do";
    }

    /**
     * 设备激活
     *
     * @return url
     */
    public static String getDeviceRegisterUrl() {
        // Same channel split, using the api host of each group.
        return "alidb".equals(channel) ? hostMap.get(OS_API_KEY) + "/dbGold/v1/deviceRegister.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_API_KEY) + "/dbGold/v1/deviceRegister.do" : hostMap.get(API_KEY) + "/dbGold/v1/deviceRegister.do";
    }

    /**
     * SDK 开关
     *
     * @return url
     */
    public static String getSdkSwitchUrl() {
        // Same channel split, using the sw host of each group.
        return "alidb".equals(channel) ? hostMap.get(OS_SW_KEY) + "/dbGold/v1/sdkSwitch.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_SW_KEY) + "/dbGold/v1/sdkSwitch.do" : hostMap.get(SW_KEY) + "/dbGold/v1/sdkSwitch.do";
    }

    /**
     * 过期时间
     *
     * @return url
     */
    public static String getExpiryDateUrl() {
        return "alidb".equals(channel) ? hostMap.get(OS_SW_KEY) + "/dbGold/v1/getExpiryDate.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_SW_KEY) + "/dbGold/v1/getExpiryDate.do" : hostMap.get(SW_KEY) + "/dbGold/v1/getExpiryDate.do";
    }

    /**
     * 直播信息
     *
     * @return url
     */
    public static String getLiveRevealUrl() {
        // Here both named channels use their sw host, but the default channel uses the api host,
        // not the sw one.
        return "alidb".equals(channel) ? hostMap.get(OS_SW_KEY) + "/dbGold/v1/liveReveal.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_SW_KEY) + "/dbGold/v1/liveReveal.do" : hostMap.get(API_KEY) + "/dbGold/v1/liveReveal.do";
    }

    /**
     * 结果回传
     *
     * @param url 接口 host,为空时使用渠道地址
     * @return url
     */
    public static String getTransmitResultUrl(String url) {
        // A non-empty host argument bypasses the channel table and is used as given, so it needs
        // no trailing slash to avoid a double slash.
        if (TextUtils.isEmpty(url)) {
            return "alidb".equals(channel) ? hostMap.get(OS_API_KEY) + "/dbGold/v2/transmitResult.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_API_KEY) + "/dbGold/v2/transmitResult.do" : hostMap.get(API_KEY) + "/dbGold/v2/transmitResult.do";
        }
        return url + "/dbGold/v2/transmitResult.do";
    }

    /**
     * 授权接口
     *
     * @return url
     */
    public static String getDiskAuthUrl() {
        // Same channel split as the switch endpoint, using the sw host of each group.
        return "alidb".equals(channel) ? hostMap.get(OS_SW_KEY) + "/dbGold/v1/diskAuth.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_SW_KEY) + "/dbGold/v1/diskAuth.do" : hostMap.get(SW_KEY) + "/dbGold/v1/diskAuth.do";
    }

    /**
     * 监测统计接口
     */
    public static String getMonitorStatisticsUrl() {
        return "alidb".equals(channel) ? hostMap.get(OS_SW_KEY) + "/dbGold/v1/monitorStatisticsResult.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_SW_KEY) + "/dbGold/v1/monitorStatisticsResult.do" : hostMap.get(SW_KEY) + "/dbGold/v1/monitorStatisticsResult.do";
    }

    /**
     * 上报活动信息
     *
     * @return url
     */
    public static String getPostActivityUrl() {
        // Same split as liveReveal: sw hosts for the named channels and the api host for the
        // default.
        return "alidb".equals(channel) ? hostMap.get(OS_SW_KEY) + "/dbGold/v1/postActivityInfo.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_SW_KEY) + "/dbGold/v1/postActivityInfo.do" : hostMap.get(API_KEY) + "/dbGold/v1/postActivityInfo.do";
    }

    /**
     * 点击统计
     *
     * @return url
     */
    public static String getDoClickUrl() {
        // Same split as liveReveal, with a v2 path.
        return "alidb".equals(channel) ? hostMap.get(OS_SW_KEY) + "/dbGold/v2/doClick.do" : "aligamedb".equals(channel) ? hostMap.get(GAME_SW_KEY) + "/dbGold/v2/doClick.do" : hostMap.get(API_KEY) + "/dbGold/v2/doClick.do";
    }

    /**
     * 域名切换
     *
     * @param url      源地址
     * @param domainSw 要将域名上那个域名切换成另一个
     * @return url
     */
    public static String switchUrl(String url, final String domainSw) {
        try {
            // Null or empty input skips the rewrite and falls through to the empty-string return.
            if (!TextUtils.isEmpty(url)) {
                // indexOf finds the first occurrence of the domain, and everything after it, such
                // as the path and query, is kept as the suffix.
                int domainIndex = url.indexOf(domainSw);
                String suffix = url.substring(domainIndex + domainSw.length(), url.length());

                String httpPrefix = "http://";
                String httpsPrefix = "https://";
                String consumerPrefix = "";
                boolean isHttps = false;
                if (url.contains(httpsPrefix)) {
                    consumerPrefix = url.substring(url.indexOf(httpsPrefix) + httpsPrefix.length(), url.indexOf("."));
                    isHttps = true;
                } else {
                    consumerPrefix = url.substring(url.indexOf(httpPrefix) + httpPrefix.length(), url.indexOf("."));
                }
                // The target is the other domain of the pair: PRIMARY_DOMAIN gives
                // FALLBACK_DOMAIN, and any other value gives PRIMARY_DOMAIN. The value stored in
                // the table is scheme plus host, without the suffix.
                url = (isHttps ? httpsPrefix : httpPrefix) + consumerPrefix + (domainSw.equals(UrlConfig.PRIMARY_DOMAIN) ? UrlConfig.FALLBACK_DOMAIN : UrlConfig.PRIMARY_DOMAIN);
                // 保存当前domain赋值给Url中的静态变量,后继接口都使用当前的域名
                hostMap.put(consumerPrefix, url);
                // 将域名拼接合并接口参数
                return url + suffix;
            }
        } catch (RequestException e) {
            Logger.log("Url#switchUrl", e.getMessage());
        }
        // Reached for empty input and after a caught RequestException; callers then get an empty
        // string, not a URL.
        return "";
    }


}
