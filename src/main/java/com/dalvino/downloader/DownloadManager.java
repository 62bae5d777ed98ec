/*
 * Turns public download calls into intents for DownloadService, each carrying an action code and
 * one entry or a list: 1 start, 2 pause, 3 resume, 4 cancel, 5 pause all, 6 resume all, 7 start
 * several, 8 cancel several. getInstance sets the shared context, builds the HTTP client and
 * DownloadApi once, and starts the service if it is not running. init(channel) must come before
 * any start, pause, resume or cancel, because checkOperateInterval throws while no channel is set;
 * the same check also spaces operations apart. Starting resolves task ids into full entries
 * through DownloadApi before anything reaches the service, while queries read DownloadEntryStore
 * directly.
 */
package com.dalvino.downloader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dalvino.downloader.entities.DalsariaDownEntry;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadTaskEntry;
import com.dalvino.downloader.exception.DalsariaDownloaderException;
import com.dalvino.downloader.notify.DataWatcher;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DownloadManager {

    /**
     * Built once in initialize and shared with DownloadApi.
     */
    protected OkHttpClient httpClient = null;
    DownloadApi taskFetcher;
    /**
     * Time in ms of the last operation checkOperateInterval accepted; 0 lets the first one
     * through.
     */
    private long lastOperateTime = 0;
    public static DownloadManager mInstance = null;
    /**
     * Receives every traceMessage string; null turns tracing off.
     */
    private FileCallback msgTrace;
    // 下载校验完成后向商店上报
    DownloadCompleteHandler downloadCompleteHandler = new DownloadCompleteHandler() {
        @Override
        public void onDownloadComplete(DownloadEntry entry) {
            taskFetcher.reportDownload(entry);
        }
    };

    private DownloadManager() {
    }

    /**
     * Runs on every getInstance call; each step is guarded, so later calls reuse the first
     * context, client and API object. The application context is stored, so the static field does
     * not hold on to an Activity.
     */
    private void initialize(Context context) {
        if (DownloadConfig.context == null) {
            DownloadConfig.context = context.getApplicationContext();
        }

        if (httpClient == null) {
            // Redirects are not followed and failed connections are not retried, so such responses
            // and errors reach DownloadApi as they are.
            httpClient = new OkHttpClient().newBuilder().followRedirects(false)
                    .readTimeout(60000, TimeUnit.MILLISECONDS)
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .writeTimeout(60000, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }

        if (taskFetcher == null) {
            taskFetcher = new DownloadApi(httpClient);
        }

        // Only starts the service when it is not already running; later intents reach a running
        // service through onStartCommand.
        if (!isServiceExisted(DownloadConfig.context,
                DownloadService.class.getName())) {
            traceMessage("DownloadManager construct to start service");
            Intent intent = new Intent(context, DownloadService.class);

            startServiceIntent(intent);
        }
    }

    private void startServiceIntent(final Intent intent) {
        // resolveService only picks the trace text; both branches start the service with the same
        // intent.
        ResolveInfo info = DownloadConfig.context.getPackageManager()
                .resolveService(intent, 0);
        if (info != null) {
            traceMessage("service is " + info.toString());
            DownloadConfig.context.startService(intent);
        } else {
            traceMessage("service is not exist");
            DownloadConfig.context.startService(intent);
        }
    }

    /**
     * Matches on the full class name among the running services the system reports; a null or
     * empty list counts as not running.
     */
    public static boolean isServiceExisted(Context context, String className) {
        boolean isExisted = false;

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList =
                activityManager.getRunningServices(Integer.MAX_VALUE);

        if (serviceList == null || serviceList.isEmpty()) {
            return isExisted;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isExisted = true;
                break;
            }
        }

        return isExisted;
    }

    /**
     * Throttle first: checkOperateInterval throws without a channel, and a call inside the
     * interval throws here, so too-fast starts fail loudly while pause and cancel are dropped
     * silently. An empty task list returns after the throttle window is already used.
     */
    private void startTasks(final OnRequestTaskFailListener listener, final DownloadTaskEntry... tasks) {
        if (!checkOperateInterval()) {
            throw new DalsariaDownloaderException("operate too fast!");
        }
        if (tasks == null || tasks.length == 0) {
            return;
        }

        // Ids 12 and 15 build "12,15,"; deleteCharAt then drops the final comma, giving "12,15".
        // The empty check above keeps this from running on an empty builder.
        final StringBuilder ids = new StringBuilder();
        for (DownloadTaskEntry task : tasks) {
            ids.append(task.getId()).append(",");
        }
        ids.deleteCharAt(ids.length() - 1);
        if (taskFetcher == null) {
            taskFetcher = new DownloadApi(httpClient);
        }
        // Without a custom URL the domain is fetched first and the entries are requested only
        // after that succeeds; getDetail reads the base URL from DownloadConfig when the request
        // is built.
        if (DownloadConfig.getConfig().getCustomUrl() == null) {
            taskFetcher.fetchDomain(new DownloadApi.ResultCallback<String>() {
                @Override
                public void onSuccess(String domain) {

                    taskFetcher.fetchEntries(DownloadConfig.context,
                            DownloadConfig.getConfig().getDetail(ids),
                            new DownloadApi.ResultCallback<List<DownloadEntry>>() {
                                @Override
                                public void onSuccess(List<DownloadEntry> entries) {
                                    // One entry goes as a single start (action 1), any other count
                                    // as a batch (action 7); an empty batch is skipped by the
                                    // service, which only handles lists with at least one element.
                                    if (entries.size() == 1) {
                                        enqueueEntry(entries.get(0));
                                    } else {
                                        enqueueEntries(entries);
                                    }
                                }

                                @Override
                                public void onFailure(String errorMsg) {
                                    // Errors go to the trace callback and, when one was given, to
                                    // the caller's listener.
                                    traceMessage(errorMsg);
                                    if (listener != null) {
                                        listener.startTaskFail(errorMsg);
                                    }
                                }
                            }, tasks);
                }

                @Override
                public void onFailure(String error_message) {
                    traceMessage(error_message);
                    if (listener != null) {
                        listener.startTaskFail(error_message);
                    }
                }
            });
        } else {
            taskFetcher.fetchEntries(DownloadConfig.context, DownloadConfig.getConfig().getDetail(ids),
                    new DownloadApi.ResultCallback<List<DownloadEntry>>() {
                        @Override
                        public void onSuccess(List<DownloadEntry> entries) {
                            if (entries.size() == 1) {
                                enqueueEntry(entries.get(0));
                            } else {
                                enqueueEntries(entries);
                            }
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            traceMessage(errorMsg);
                            if (listener != null) {
                                listener.startTaskFail(errorMsg);
                            }
                        }
                    }, tasks);
        }

    }

    private void enqueueEntry(DownloadEntry entry) {
        traceMessage("DownloadManager add to start service");
        Intent intent = new Intent(DownloadConfig.context, DownloadService.class);
        intent.putExtra("key_download_entry", entry);
        intent.putExtra("key_download_action", 1);

        startServiceIntent(intent);
    }

    private void enqueueEntries(List<DownloadEntry> entries) {
        traceMessage("DownloadManager addall to start service");
        Intent intent = new Intent(DownloadConfig.context, DownloadService.class);
        // The cast needs the list's concrete class to be Serializable, as ArrayList is, or it
        // fails at runtime.
        intent.putExtra("key_download_all_entry", (Serializable) entries);
        intent.putExtra("key_download_action", 7);
        startServiceIntent(intent);
    }

    private DownloadEntry queryEntry(String id) {
        return DownloadEntryStore.getInstance(DownloadConfig.context).getEntry(id);
    }

    private boolean hasChanel() {
        return DownloadConfig.getConfig().getChanel() != null;
    }

    /**
     * Action 4 makes the service delete the entry's file and drop it from its running tasks or its
     * queue.
     */
    private void cancelEntry(DownloadEntry entry) {
        if (checkOperateInterval()) {
            Intent intent = new Intent(DownloadConfig.context, DownloadService.class);
            intent.putExtra("key_download_entry", entry);
            intent.putExtra("key_download_action", 4);
            startServiceIntent(intent);
        }
    }

    private void cancelEntries(List<DownloadEntry> entries) {
        if (checkOperateInterval()) {
            Intent intent = new Intent(DownloadConfig.context, DownloadService.class);
            intent.putExtra("key_download_all_entry", (Serializable) entries);
            intent.putExtra("key_download_action", 8);
            startServiceIntent(intent);
        }
    }

    /**
     * Throws until init has set a channel. Otherwise accepts only when strictly more than
     * minOperateInterval ms have passed since the last accepted call: with 500 ms and a call
     * accepted at 1000, one at 1500 is refused and one at 1501 passes. Refused calls leave
     * lastOperateTime unchanged.
     */
    private boolean checkOperateInterval() {
        if (!hasChanel()) {
            throw new DalsariaDownloaderException("please init first!");
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastOperateTime > DownloadConfig.getConfig().getMinOperateInterval()) {
            lastOperateTime = currentTime;
            return true;
        } else {
            traceMessage("DownloadManager checkIfExecutable is false");
            return false;
        }
    }

    /**
     * Synchronized so one instance is created; initialize still runs on every call, so any call
     * can start a stopped service.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DownloadManager();
        }
        mInstance.initialize(context);
        return mInstance;
    }

    public void addObserver(DataWatcher observer) {
        DownloadEntryCache.getInstance(DownloadConfig.context).addObserver(observer);
    }

    /**
     * Entries are rebuilt from the public objects and sent as one batch cancel (action 8); null or
     * empty input sends nothing.
     */
    public void cancelAllTask(List<DalsariaDownEntry> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        ArrayList<DownloadEntry> entries = new ArrayList<>();
        for (DalsariaDownEntry task : tasks) {
            entries.add(new DownloadEntry(task));
        }
        cancelEntries(entries);
    }

    /**
     * Only ids already in the store can be cancelled; an unknown id does nothing and does not use
     * the throttle window.
     */
    public void cancel(int id) {
        DownloadEntry entry = queryEntry(Integer.toString(id));
        if (entry != null) {
            cancelEntry(entry);
        }
    }

    /**
     * Never returns null: an empty list comes back when the store has no entries.
     */
    public ArrayList<DalsariaDownEntry> getAllTasks() {
        ArrayList<DownloadEntry> entryList = DownloadEntryStore.getInstance(DownloadConfig.context)
                .getAllEntries();

        ArrayList<DalsariaDownEntry> entries = new ArrayList<>();

        if (entryList != null) {
            for (DownloadEntry e : entryList) {
                entries.add(new DalsariaDownEntry(e));
            }
        }
        return entries;
    }

    public FileCallback getDownloadMsgTrace() {
        return msgTrace;
    }

    /**
     * Callback exceptions are caught and printed, so tracing never breaks the operation that
     * emitted it.
     */
    public void traceMessage(String trace) {
        try {
            if (msgTrace != null) {
                msgTrace.onFileReady(trace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DalsariaDownEntry getTask(int id) {
        DownloadEntry entry = DownloadEntryStore.getInstance(DownloadConfig.context)
                .getEntry(String.valueOf(id));
        return entry == null ? null : new DalsariaDownEntry(entry);
    }

    /**
     * Must follow getInstance, which creates taskFetcher and sets the context that
     * DownloadConfig.init reads. The domain is fetched ahead of time and both results are ignored.
     */
    public void init(String chanel) {
        DownloadConfig.getConfig().init(chanel);
        taskFetcher.fetchDomain(new DownloadApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String domain) {
            }

            @Override
            public void onFailure(String error_message) {
            }
        });
    }

    /**
     * The entry is looked up before the throttle check, so an unknown id still uses up the
     * interval even though nothing is sent.
     */
    public void pause(int id) {
        DownloadEntry entry = queryEntry(Integer.toString(id));
        if (checkOperateInterval()) {
            if (entry != null) {
                Intent intent = new Intent(DownloadConfig.context, DownloadService.class);
                intent.putExtra("key_download_entry", entry);
                intent.putExtra("key_download_action", 2);
                startServiceIntent(intent);
            }
        }
    }

    /**
     * Action 5 carries no entry; the service pauses its queue and all running tasks.
     */
    public void pauseAll() {
        if (checkOperateInterval()) {
            Intent intent = new Intent(DownloadConfig.context, DownloadService.class);
            intent.putExtra("key_download_action", 5);
            startServiceIntent(intent);
        }
    }

    public void recoverAll() {
        if (checkOperateInterval()) {
            Intent intent = new Intent(DownloadConfig.context, DownloadService.class);
            intent.putExtra("key_download_action", 6);
            startServiceIntent(intent);
        }
    }

    /**
     * @param entryId 下载任务的id号
     * @param path    文件存储路径
     */
    public void startDownLoad(int entryId, File path) {
        startDownLoad(entryId, path, null);
    }

    /**
     * Ids must be positive, else a NullPointerException is thrown. The target's parent folders are
     * created first. A stored task with the same id but a different file path is rejected, so one
     * id never maps to two files.
     */
    public void startDownLoad(int entryId, File path, OnRequestTaskFailListener listener) {
        if (entryId <= 0) {
            throw new NullPointerException("id is not available!");
        }
        if (path != null && path.getParentFile() != null) {
            path.getParentFile().mkdirs();
        }

        DalsariaDownEntry entry = getTask(entryId);
        if (entry != null && !path.equals(new File(entry.filePath))) {
            throw new DalsariaDownloaderException("task already Exist and filePath different." +
                    "current filePath:" + entry.filePath);
        }
        startTasks(listener, new DownloadTaskEntry(entryId, path));
    }

    /**
     * 所有的id都应该大于0
     *
     * @param tasks 要下载的任务集合
     */
    public void startDownLoad(OnRequestTaskFailListener listener, DownloadTaskEntry... tasks) {
        // Every id is checked before any request, so one non-positive id rejects the whole batch.
        for (DownloadTaskEntry task : tasks) {
            if (task.getId() <= 0) {
                throw new NullPointerException("id is not available!");
            }
        }
        startTasks(listener, tasks);
    }

    public void startDownLoad(DownloadTaskEntry... tasks) {
        startDownLoad(null, tasks);
    }

    public void removeObserver(DataWatcher observer) {
        DownloadEntryCache.getInstance(DownloadConfig.context).deleteObserver(observer);
    }

    public void removeObservers() {
        DownloadEntryCache.getInstance(DownloadConfig.context).deleteObservers();
    }

    /**
     * Sent as action 3; the service ignores it while the entry is downloading.
     */
    public void resume(int id) {
        DownloadEntry entry = queryEntry(Integer.toString(id));
        if (checkOperateInterval()) {
            if (entry != null) {
                Intent intent = new Intent(DownloadConfig.context, DownloadService.class);
                intent.putExtra("key_download_entry", entry);
                intent.putExtra("key_download_action", 3);
                startServiceIntent(intent);
            }
        }
    }

    public void setDownloadMsgTrace(FileCallback msgTrace) {
        this.msgTrace = msgTrace;
    }

    public static interface OnRequestTaskFailListener {
        void startTaskFail(String errorMsg);
    }

    interface DownloadCompleteHandler {
        void onDownloadComplete(DownloadEntry entry);
    }

}
