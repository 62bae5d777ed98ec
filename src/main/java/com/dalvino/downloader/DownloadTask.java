/*
 * Drives one download. start persists and announces the connecting state, then runs a
 * DownloadWorker on the shared executor. The worker reports back through DownloadWorker.Callback,
 * and each event is forwarded to the handler as a Message whose what code marks it (1 cancelled, 2
 * progress, 3 paused, 4 completed, 5 connecting). Each message carries the shared entry as obj.
 * pause and cancel only set flags on that entry, which the worker also holds.
 */
package com.dalvino.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;
import com.dalsaria.downloader.util.Throttle;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * 下载任务
 */
class DownloadTask implements DownloadWorker.Callback
{
    private ExecutorService executor;
    private Handler handler;
    private File file;
    private DownloadEntry entry;
    private Context context;
    private FileCallback listener;

    public DownloadTask(DownloadEntry entry, Handler handler, ExecutorService executor, Context context, FileCallback listener)
    {
        this.entry = entry;
        this.handler = handler;
        this.executor = executor;
        // Fixed from entry.filePath at construction, so later path changes do not affect this
        // task.
        file = new File(entry.filePath);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Every message carries the same mutable entry object that the worker keeps updating.
     */
    private void sendMessage(DownloadEntry entry, int what)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = entry;
        handler.sendMessage(msg);
    }

    private void startDownload()
    {
        entry.isPaused = false;
        // Range support is assumed again on every start.
        entry.isSupportRange = true;

        // If launching fails, for example because the executor rejects the job, the error is only
        // printed and no status message is sent.
        try {
            launchWorker();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 启动下载子线程
    private void launchWorker() {
        DownloadWorker worker =  new DownloadWorker(context,entry, file, this,listener);
        executor.execute(worker);
    }

    // 暂停任务  此步骤为置标记位
    public void pause()
    {
        // Only sets the flag; onPaused sends the message later.
        entry.isPaused = true;
    }

    // 进度更新
    @Override
    synchronized public void onProgress(int progress)
    {
        // The progress argument is ignored. Updates are dropped until the throttle interval
        // passes, and while the total length is 0, which also avoids dividing by zero.
        if(!Throttle.getInstance().isIntervalElapsed() || entry.totalLength == 0){
            return;
        }
        // Clamps overshoot so progress never exceeds 100.
        if (entry.currentLength > entry.totalLength)
        {
            entry.currentLength = entry.totalLength;
        }
        // E.g. 2500 of 10000 bytes gives 25.0.
        entry.progress = (float) entry.currentLength / (float) entry.totalLength * 100.0f;

        sendMessage(entry, 2);
    }

    // 取消任务 此步骤为置标记位
    public void cancel()
    {
        entry.isCannceled = true;
    }

    // 开始下载
    public void start()
    {
        // A task already completed is reset and removed from database and cache, then downloaded
        // again; this branch sends no connecting message.
        if (DownloadEntryStore.getInstance(context).getStatus(entry.id) == DownloadStatus.completed)
        {
            entry.reset();  // 任务重置
            DownloadEntryStore.getInstance(context).remove(entry);
            DownloadEntryCache.getInstance(context).remove(entry);
        }
        else
        {
            entry.status = DownloadStatus.connecting;
            DownloadEntryStore.getInstance(context).save(entry);
            this.sendMessage(entry, 5);
        }

        // Both branches start the worker.
        startDownload();
    }

    @Override
    synchronized public void onCompleted() {
        sendMessage(entry, 4);
    }

    @Override
    synchronized public void onPaused() {
        this.sendMessage(entry, 3);
    }

    @Override
    public void onCancelled() {
        sendMessage(entry, 1);
    }


    public DownloadEntry getEntry() {
        return entry;
    }
}
