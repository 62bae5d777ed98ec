/*
 * Reads device and host app identifiers. Each getter returns an empty string rather than null when
 * the value is missing or unreadable, so getDeviceId can join the MAC and ANDROID_ID and hash them
 * with MD5 into a 32-character hex id. The app ids come from the host app's manifest meta-data.
 */
package com.dalsaria.euthenia.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;

/**
 * 设备信息
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * @return 由 MAC 与 ANDROID_ID 得出的设备标识
     */
    public static String getDeviceId(Context context) {
        // The MAC and ANDROID_ID are joined with no separator before hashing.
        return Md5Util.getInstance().md5(getMac(context) + getAndroidId(context));
    }

    /**
     * @return 接入应用在 manifest 的 meta-data "appid" 中声明的值,未声明时为空串
     */
    public static String getAppId(Context context) {
        return getMetaData(context, "appid");
    }

    /**
     * @return meta-data "appid2" 的值,未声明时为空串
     */
    public static String getAppId2(Context context) {
        return getMetaData(context, "appid2");
    }

    /**
     * @return 有线网卡(eth0)的 MAC,没有时取无线网卡(wlan0),都没有时为空串
     */
    public static String getMac(Context context) {
        // eth0 is tried first; an exception or an empty address on one interface just moves on to
        // the next.
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
                if (address != null && address.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : address) {
                        // Each byte is masked to 0..255 and printed as two lowercase hex digits,
                        // joined by colons; bytes 0x0A and 0xFF give 0a:ff.
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                    }
                    return sb.toString();
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * @return IMEI,无权限或无电话模块时为空串
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // TelephonyManager.getDeviceId needs READ_PHONE_STATE; without it the
            // SecurityException is caught and an empty string is returned.
            String imei = manager == null ? null : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    private static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(name);
            // Meta-data values of any type, such as numbers, are turned into text with
            // String.valueOf.
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
