package com.dalvino.downloader.entities;

/**
 * 下载器所有状态
 */
public enum DownloadStatus {

    // 下载初始状态
    idle,
    // 开始下载等待的状态
    waiting,
    // 开始下载链接的状态
    connecting,
    // 下载中的状态
    downloading,
    // 暂停状态
    paused,
    // 暂停中
    pauseding,
    // 暂停重载
    resumed,
    // 取消状态
    cancelled,
    // 下载完成状态
    completed,
    // 下载错误状态
    error

}
