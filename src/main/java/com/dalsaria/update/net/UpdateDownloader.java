/*
 * Starts downloading a new app version from an update description, using the fields under its
 * dalvino member when useMarket is set and its own top-level fields otherwise.
 */
package com.dalsaria.update.net;

import android.content.Context;

import com.dalsaria.downloader.Downloader;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalsaria.update.bean.UpdateInfo;

public class UpdateDownloader {

	/**
	 * 从网络下载新版本
	 */
	public static boolean startDownload(Context context, UpdateInfo updateInfo, boolean useMarket) {
		// Both branches build a DownloadEntry from app id, URL, the two reurl values, MD5 and
		// content length, and hand it to the shared Downloader.
		if (useMarket) { //从市场下载
			int content_length = updateInfo.dalvino.content_length;
			String url = updateInfo.dalvino.dbsc_downurl;
			String apkMD5 = updateInfo.dalvino.md5v;
			final DownloadEntry entry = new DownloadEntry(updateInfo.dalvino.appid, url, updateInfo.dalvino.reurl, updateInfo.dalvino.reurl2, apkMD5, content_length);
			Downloader.getInstance(context).startDownload(entry);
		} else { //直接下载
			int content_length = updateInfo.content_length;
			String url = updateInfo.apk_url;
			String apkMD5 = updateInfo.md5v;
			final DownloadEntry entry = new DownloadEntry(updateInfo.appid, url, updateInfo.reurl, updateInfo.reurl2, apkMD5, content_length);
			Downloader.getInstance(context).startDownload(entry);
		}
		// Always true once startDownload returns; exceptions from it propagate to the caller.
		return true;
	}
}
