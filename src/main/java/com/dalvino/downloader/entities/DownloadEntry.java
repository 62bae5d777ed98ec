/*
 * Download record that ORMLite maps to the table "downloadentry", with id as the primary key. It
 * keeps the URLs, lengths, status, pause and cancel flags, MD5, retry count and target path. It
 * converts to and from DalsariaDownEntry, can clear its progress and delete its partial file, and
 * bases equality and hashing on id alone.
 */
package com.dalvino.downloader.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;

/**
 * Download Entry
 */
@DatabaseTable(tableName = "downloadentry")
public class DownloadEntry implements Serializable,Cloneable{

	@DatabaseField
	public int currentLength = 0; //当前长度
	@DatabaseField
	public int totalLength = 0; //文件总长度
	@DatabaseField
	public int streamLength; //文件流长度
	@DatabaseField
	public DownloadStatus status = DownloadStatus.idle; //下载器的状态
	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public String name;
	@DatabaseField
	public String url;
	@DatabaseField
	public String reurl;
	@DatabaseField
	public String reurl2;
	@DatabaseField
	public String tempurl; //重定向url
	@DatabaseField
	public boolean isSupportRange; //是否支持Range
	@DatabaseField
	public int percent; // 当前下载的百分比
	@DatabaseField
	public double progress; // 当前下载的百分比
	@DatabaseField
	public String packName; //软件包名
	@DatabaseField
	public String icon;
	@DatabaseField
	public boolean isPaused =false; //是否被暂停
    @DatabaseField
	public  boolean isCannceled =false; //是否取消
	@DatabaseField
	public String md5v; //md5值
	@DatabaseField
	public int trytimes; //尝试次数
	@DatabaseField
	public boolean isShowSpaceError; //是否显示SD卡空间不足的提醒
	@DatabaseField
	public String filePath; //文件下载路径

	public DownloadEntry(){

	}
	/**
	 * Only the nine fields shared with DalsariaDownEntry are copied. The url, reurl, md5v, flags
	 * and counters keep their Java defaults, and status takes the source's value even when that
	 * value is null.
	 */
	public DownloadEntry(DalsariaDownEntry downloadEntry) {
		this.id = downloadEntry.id;
		this.name = downloadEntry.name;
		this.icon=downloadEntry.icon;
		this.packName = downloadEntry.packName;
		this.totalLength = downloadEntry.totalLength;
		this.filePath=downloadEntry.filePath;
		this.currentLength =downloadEntry.currentLength;
		this.status=downloadEntry.status;
		this.progress=downloadEntry.progress;

	}
	public DownloadEntry(String id, String url, String name, String icon,String packName,String md5,int totalLength,String reurl,String reurl2, String filePath){
		this.url = url;
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.packName = packName;
		this.totalLength = totalLength;
		this.reurl = reurl;
		this.reurl2 = reurl2;
		this.md5v = md5;
		this.filePath = filePath;
	}
	/**
	 * Delegates with name, icon, packName and filePath all null. Because of this, reset() on such
	 * an entry throws NullPointerException at new File(null) until filePath is set.
	 */
	public DownloadEntry(String id, String url, String reurl, String reurl2, String md5, int totalLength){
		this(id, url, null, null, null, md5, totalLength, reurl, reurl2, null);
	}
	public boolean isShowSpaceError() {
		return isShowSpaceError;
	}

	public void setShowSpaceError(boolean showSpaceError) {
		isShowSpaceError = showSpaceError;
	}

	/**
	 * Clears currentLength, percent and both flags, then deletes the file at filePath if it exists
	 * and ignores the result of delete(). Progress, status, totalLength and trytimes keep their
	 * values, and filePath must not be null.
	 */
	public void reset(){
		currentLength=0;
		percent = 0;
		isPaused=false;
		isCannceled =false;
		File file = new File(filePath);
		if(file.exists()) file.delete();
	}

	@Override
	public String toString() {
		return "DownloadEntry{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", url='" + url + '\'' +
				", reurl='" + reurl + '\'' +
				", reurl2='" + reurl2 + '\'' +
				", tempurl='" + tempurl + '\'' +
				", currentLength=" + currentLength +
				", totalLength=" + totalLength +
				", streamLength=" + streamLength +
				", status=" + status +
				", isSupportRange=" + isSupportRange +
				", percent=" + percent +
				", progress=" + progress +
				", packName='" + packName + '\'' +
				", icon='" + icon + '\'' +
				", isPaused=" + isPaused +
				", isCannceled=" + isCannceled +
				", md5v='" + md5v + '\'' +
				", trytimes=" + trytimes +
				", isShowSpaceError=" + isShowSpaceError +
				", filePath='" + filePath + '\'' +
				", totalTimes=" + totalTimes +
				'}';
	}

	/**
	 * Object.clone gives a field-by-field copy, and every field is a primitive, String or enum.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Hashing and equality use only id, so two entries with the same id are equal even when their
	 * progress differs. Either method throws NullPointerException when id is null.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DownloadEntry && id.equals(((DownloadEntry) o).id);
	}


	public int totalTimes;
}
