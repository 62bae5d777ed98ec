/*
 * Holds a download's display data (id, name, lengths, status, progress, package name, icon and
 * file path) and exposes it through getters. It is built empty or copied field by field from a
 * DownloadEntry, and it leaves out the URLs, checksum, pause, cancel and retry fields.
 */
package com.dalvino.downloader.entities;

public class DalsariaDownEntry {
	public String id;
	public String name;
	public int currentLength = 0; //当前长度
	public int totalLength = 0; //文件总长度
	public DownloadStatus status; //下载器的状态
	public double progress; // 当前下载的百分比
	public String packName; //软件包名
	public String icon; //软件图标
	public String filePath; //文件下载路径
	/**
	 * Unlike DownloadEntry, status has no default here, so an entry built this way has a null
	 * status until it is set.
	 */
	public DalsariaDownEntry() {
	}

	/**
	 * Copies the nine shared fields, which are all Strings, primitives or an enum. A null argument
	 * throws NullPointerException.
	 */
	public DalsariaDownEntry(DownloadEntry downloadEntry) {
		this.id = downloadEntry.id;
		this.name = downloadEntry.name;
		this.currentLength =downloadEntry.currentLength;
		this.totalLength=downloadEntry.totalLength;
		this.status=downloadEntry.status;
		this.progress=downloadEntry.progress;
		this.packName = downloadEntry.packName;
		this.icon=downloadEntry.icon;
		this.filePath=downloadEntry.filePath;
	}

	public int getCurrentLength() {
		return currentLength;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getIcon() {
		return icon;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPackName() {
		return packName;
	}

	public double getProgress() {
		return progress;
	}

	public DownloadStatus getStatus() {
		return status;
	}

	public int getTotalLength() {
		return totalLength;
	}

	@Override
	public String toString() {
		return "DalsariaDownEntry{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", currentLength=" + currentLength +
				", totalLength=" + totalLength +
				", status=" + status +
				", progress=" + progress +
				", packName='" + packName + '\'' +
				", icon='" + icon + '\'' +
				", filePath='" + filePath + '\'' +
				'}';
	}
}
