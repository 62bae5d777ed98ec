/*
 * Holds a process-wide, in-memory map of download entries keyed by id, in insertion order, and
 * broadcasts each change. update stores an entry unless it is cancelled. It then notifies
 * Observable subscribers with a DalsariaDownEntry wrapper and hands the entry to EntryManager.
 * remove drops an entry from both the map and the DownloadEntryStore database, whereas put only
 * touches the map.
 */
package com.dalvino.downloader;

import android.content.Context;

import com.dalsaria.downloader.manager.EntryManager;
import com.dalvino.downloader.entities.DalsariaDownEntry;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/**
 * 下载任务内存缓存
 */
class DownloadEntryCache extends Observable
{
    /**
     * LinkedHashMap keeps entries in the order they were first added, which getPausedEntries
     * returns.
     */
    private LinkedHashMap<String, DownloadEntry> entries;
    private final Context context;
    private static DownloadEntryCache instance;

    private DownloadEntryCache(Context context)
    {
        this.context = context;
        entries = new LinkedHashMap<>();
    }

    /**
     * The context from the first call is kept for all later calls.
     */
    static synchronized DownloadEntryCache getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DownloadEntryCache(context);
        }
        return instance;
    }

    // 根据Id获取下载任务 不存在返回null
    DownloadEntry get(String id)
    {
        return entries.get(id);
    }

    // 获取当前所有暂停的任务
    ArrayList<DownloadEntry> getPausedEntries()
    {
        // Returns null, not an empty list, when no entry is paused, so callers must check for
        // null.
        ArrayList<DownloadEntry> result = null;
        Iterator<Map.Entry<String, DownloadEntry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, DownloadEntry> item = iterator.next();
            if (item.getValue().status == DownloadStatus.paused)
            {
                if (result == null)
                {
                    result = new ArrayList<>();
                }

                result.add(item.getValue());
            }
        }

        return result;
    }

    // 更新
    void update(DownloadEntry entry)
    {
        if (entry != null)
        {
            // Cancelled entries are not stored, and an older copy under the same id stays, but
            // observers and EntryManager are still told.
            if (entry.status != DownloadStatus.cancelled)
            {
                entries.put(entry.id, entry);
            }

            // Observable notifies nobody unless setChanged is called first.
            setChanged();
            notifyObservers(new DalsariaDownEntry(entry));
            EntryManager.getInstance(context).putEntry(entry);
        }
    }

    /**
     * Unlike update, this only changes the map: no notification and no persistence.
     */
    void put(String id, DownloadEntry entry)
    {
        entries.put(id, entry);
    }

    /**
     * Also deletes the row from the database.
     */
    void remove(DownloadEntry entry)
    {
        entries.remove(entry.id);
        DownloadEntryStore.getInstance(context).remove(entry);
    }

    boolean contains(String id)
    {
        return entries.containsKey(id);
    }
}
