/*
 * Background service that owns the downloads: it keeps at most maxDownloadTasks DownloadTask
 * objects running, keyed by entry id, and holds the rest in a FIFO waiting queue. Intents from
 * DownloadManager reach onStartCommand, which dispatches on their action code; tasks report back
 * through messageHandler, whose finishing cases call onTaskFinished to start the next waiting
 * entry. Status changes are saved to DownloadEntryStore and pushed to DownloadEntryCache for
 * observers. On creation, restoreTasks loads every stored entry into the cache and turns
 * interrupted ones into paused or reset idle entries.
 */
package com.dalvino.downloader;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

@SuppressLint("NewApi")
public class DownloadService extends Service {

    public Context context;
    /**
     * Static, so the running set and the queue outlive a single service instance; both are used
     * from the main thread, where onStartCommand and messageHandler run.
     */
    private static HashMap<String, DownloadTask> runningTasks = new HashMap<>();
    private static LinkedBlockingDeque<DownloadEntry> waitingQueue = new LinkedBlockingDeque<DownloadEntry>();
    private ExecutorService executor;

    private DownloadEntryStore database;
    private DownloadEntryCache cache;
    private final static String tag = DownloadService.class.getSimpleName();

    /**
     * msg.obj holds the affected entry. Codes 1, 3, 4 and 6 free the slot through onTaskFinished,
     * 1 after cancelling and 3 after pausing. Code 2 reaches the cache only while the entry is
     * still downloading; every other code updates it.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DownloadEntry entry = (DownloadEntry) msg.obj;

            switch (msg.what) {
                case 1:
                    cancelEntry(entry);
                    onTaskFinished(entry);
                    break;
                case 3:
                    pauseEntry(entry);
                    onTaskFinished(entry);
                    break;
                case 4:
                case 6:
                    onTaskFinished(entry);
                    break;
            }

            if (msg.what != 2 ||
                    entry.status == DownloadStatus.downloading) {
                cache.update(entry);
            }
        }
    };

    /**
     * Entries left downloading or waiting become paused when isSupportRange is set, keeping their
     * progress, and idle with progress reset otherwise. With recovery on they go through
     * startOrQueue; with it off they are only saved. Every stored entry, changed or not, then
     * enters the cache.
     */
    private void restoreTasks() {
        ArrayList<DownloadEntry> list = database.getAllEntries();
        if (list != null) {

            for (DownloadEntry entry : list) {
                if (entry.status == DownloadStatus.downloading ||
                        entry.status == DownloadStatus.waiting) {
                    if (DownloadConfig.getConfig().isRecoverDownloadWhenStart()) {
                        if (entry.isSupportRange) {
                            entry.status = DownloadStatus.paused;
                        } else {
                            entry.status = DownloadStatus.idle;
                            entry.reset();
                        }
                        startOrQueue(entry);
                    } else {
                        if (entry.isSupportRange) {
                            entry.status = DownloadStatus.paused;
                        } else {
                            entry.status = DownloadStatus.idle;
                            entry.reset();
                        }
                        database.save(entry);
                    }
                }
                cache.put(entry.id, entry);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * cache and database must be assigned before restoreTasks, which uses both. The cached pool
     * adds threads as needed; concurrency is bounded by maxDownloadTasks, not by the pool.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        DownloadManager.getInstance(context).traceMessage(tag + " onCreate ");
        executor = Executors.newCachedThreadPool();
        cache = DownloadEntryCache.getInstance(getApplicationContext());
        database = DownloadEntryStore.getInstance(getApplicationContext());
        restoreTasks();
    }

    private void dispatchAction(int action, DownloadEntry entry) {
        switch (action) {
            case 1:
                startOrQueue(entry);
                break;
            case 2:
                pauseEntry(entry);
                break;
            case 3:
                resumeEntry(entry);
                break;
            case 4:
                cancelEntry(entry);
                break;
            case 5:
                pauseAll();
                break;
            case 6:
                resumeAll();
                break;
        }
    }

    private void dispatchBatchAction(int action, List<DownloadEntry> entries) {
        switch (action) {
            case 7:
                startEntries(entries);
                break;
            case 8:
                cancelAllEntries(entries);
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.context = getApplicationContext();
        DownloadManager.getInstance(context).traceMessage(tag + " onStartCommand ");

        if (intent != null) {
            DownloadEntry entry = (DownloadEntry) intent.getSerializableExtra("key_download_entry");
            // The intent carries a deserialized copy; swapping in the cached instance with the
            // same id makes status changes land on the object observers already see.
            if (entry != null && cache.contains(entry.id)) {
                entry = cache.get(entry.id);
            }
            int action = intent.getIntExtra("key_download_action", -1);
            // 全部暂停、全部恢复不需要具体任务
            if (entry != null || action == 5 ||
                    action == 6) {
                dispatchAction(action, entry);
            }
        }

        // Batch intents carry no single entry and single intents carry no list, so each intent
        // passes only one of the two blocks.
        if (intent != null) {
            @SuppressWarnings("unchecked")
            List<DownloadEntry> all_entry = (List<DownloadEntry>) intent.
                    getSerializableExtra("key_download_all_entry");
            int action = intent.getIntExtra("key_download_action", -1);
            if (all_entry != null && all_entry.size() > 0) {
                dispatchBatchAction(action, all_entry);
            }
        }
        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent, which the null checks above allow for.
        return START_STICKY;
    }

    /**
     * Frees the entry's slot, cancelling its task if one is still registered, then starts at most
     * one waiting entry, so the running count stays within the limit.
     */
    private void onTaskFinished(DownloadEntry entry) {
        DownloadTask task = runningTasks.remove(entry.id);
        if (task != null) {
            task.cancel();
        }
        DownloadEntry waiting = waitingQueue.poll();
        if (waiting != null) {
            startOrQueue(waiting);
        }
    }

    /**
     * Deletes only an existing file and logs only success; a failed delete is silent.
     */
    private void deleteEntryFile(String path) {
        File file = new File(path);
        if (file.exists() && file.delete()) {
            Log.i("storeDownloader", "delete file " + file.getPath() + " success!");
        }
    }

    private void startEntries(List<DownloadEntry> entries) {
        if (entries != null) {
            for (DownloadEntry entry : entries) {
                startOrQueue(entry);
            }
        }
    }

    /**
     * 恢复全部任务
     */
    private void resumeAll() {
        ArrayList<DownloadEntry> entries = cache.getPausedEntries();
        if (entries != null) {
            for (DownloadEntry entry : entries) {
                startOrQueue(entry);
            }
        }
    }

    /**
     * When all slots are taken, a downloading entry is left alone, one already queued is only
     * re-marked as waiting, and a new one is appended, after a reset if it had completed, then
     * saved and published. With the limit of 1, one task running and B started, B waits until
     * onTaskFinished polls it. With a free slot the entry starts at once.
     */
    private void startOrQueue(DownloadEntry entry) {
        if (runningTasks.size() >= DownloadConfig.getConfig().getMaxDownloadTasks()) {
            if (entry.status != DownloadStatus.downloading) {
                if (waitingQueue.contains(entry)) {
                    if (entry.status != DownloadStatus.waiting) {
                        entry.status = DownloadStatus.waiting;
                        DownloadEntryStore.getInstance(context).save(entry);
                        cache.update(entry);
                    }
                } else {
                    if (entry.status == DownloadStatus.completed) {
                        entry.reset();
                    }
                    waitingQueue.offer(entry);
                    entry.status = DownloadStatus.waiting;
                    DownloadEntryStore.getInstance(context).save(entry);
                    cache.update(entry);
                }
            }
        } else {
            startDownload(entry);
        }
    }

    private void cancelAllEntries(List<DownloadEntry> entries) {
        if (entries != null) {
            for (DownloadEntry entry : entries) {
                cancelEntry(entry);
            }
        }
    }

    /**
     * Drains the whole queue, marking waiting or downloading entries paused and updating the cache
     * for each without saving to the store, then pauses each running task whose entry is waiting
     * or downloading. Clearing the map afterwards frees every slot, so later callbacks from these
     * tasks find no map entry to remove.
     */
    private void pauseAll() {
        while (waitingQueue.iterator().hasNext()) {
            DownloadEntry entry = waitingQueue.poll();
            if (entry.status == DownloadStatus.waiting || entry.status == DownloadStatus.downloading) {
                entry.status = DownloadStatus.paused;
            }
            cache.update(entry);
        }
        for (Map.Entry<String, DownloadTask> downloadEntry : runningTasks.entrySet()) {
            if (downloadEntry.getValue().getEntry().status ==
                    DownloadStatus.waiting ||
                    downloadEntry.getValue().getEntry().status ==
                            DownloadStatus.downloading) {
                downloadEntry.getValue().pause();
            }
        }
        runningTasks.clear();
    }

    private void resumeEntry(DownloadEntry entry) {
        if (entry.status != DownloadStatus.downloading) {
            startOrQueue(entry);
        }
    }

    /**
     * Deletes the file before anything else. A running task is cancelled and its own entry marked
     * cancelled; otherwise the entry is removed from the queue. In both cases it leaves the cache.
     */
    private void cancelEntry(DownloadEntry entry) {
        deleteEntryFile(entry.filePath);
        DownloadTask task = runningTasks.remove(entry.id);
        if (task != null) {
            task.cancel();
            if (task.getEntry() != null) {
                task.getEntry().status = DownloadStatus.cancelled;
            }
        } else {
            waitingQueue.remove(entry);
        }
        entry.status = DownloadStatus.cancelled;
        cache.remove(entry);
    }

    /**
     * A running task is told to pause; otherwise the entry leaves the queue and, unless it has
     * completed, is marked paused, saved and published.
     */
    private void pauseEntry(DownloadEntry entry) {
        DownloadTask task = runningTasks.remove(entry.id);
        if (task != null) {
            task.pause();
        } else {
            waitingQueue.remove(entry);
            if (entry.status != DownloadStatus.completed) {
                entry.status = DownloadStatus.paused;
                DownloadEntryStore.getInstance(context).save(entry);
                cache.update(entry);
            }
        }
    }

    /**
     * Does nothing for a null entry, an empty url or an id that already has a task, so a repeated
     * start cannot run one entry twice. The task is started before it is registered in
     * runningTasks.
     */
    private synchronized void startDownload(DownloadEntry entry) {
        if (runningTasks != null && entry != null && !TextUtils.isEmpty(entry.url) &&
                !runningTasks.containsKey(entry.id)) {
            DownloadTask task = new DownloadTask(entry, messageHandler, executor, context,
                    DownloadManager.getInstance(context).getDownloadMsgTrace());
            task.start();
            runningTasks.put(entry.id, task);
        }
    }
}
