/*
 * Public-field holder for update info: a download url, two further urls, an md5 value and a
 * length, repeated with its own download url in the nested block.
 */
package com.dalsaria.update.bean;

/**
 * 新版本信息：直接下载的地址，及市场里的同一个应用
 */
public class UpdateInfo {
    public String appid;
    public String apk_url;
    public String reurl;
    public String reurl2;
    public String md5v;
    public int content_length;
    public Dalvino dalvino;

    public static class Dalvino {
        public String appid;
        public String dbsc_downurl;
        public String reurl;
        public String reurl2;
        public String md5v;
        public int content_length;
    }
}
