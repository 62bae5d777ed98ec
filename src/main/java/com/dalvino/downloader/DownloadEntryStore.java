/*
 * Provides single-instance access to the download database through DownloadDbHelper, reading,
 * upserting and deleting DownloadEntry rows keyed by id. Errors are logged or printed and never
 * thrown: getEntry and getAllEntries return null, upsert returns false, and remove does nothing.
 */
package com.dalvino.downloader;

import android.content.Context;

import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;
import com.dalvino.downloader.util.ExceptionFormatter;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;

/**
 * 下载任务数据库存取器
 */
class DownloadEntryStore {

    private static DownloadEntryStore instance;
    private DownloadDbHelper dbHelper;

    private DownloadEntryStore(Context context) {
        dbHelper = new DownloadDbHelper(context);
    }

    /**
     * Double-checked creation; the context from the first call is kept.
     */
    static DownloadEntryStore getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadEntryStore.class) {
                if (instance == null) {
                    instance = new DownloadEntryStore(context);
                }
            }
        }
        return instance;
    }

    DownloadEntry getEntry(String id) {
        DownloadEntry entry = null;
        try {
            // Null both when no row has the id and when the query fails.
            entry = dbHelper.<Dao<DownloadEntry, String>, DownloadEntry>getDao(DownloadEntry.class).queryForId(id);
        } catch (Exception e) {
            ExceptionFormatter.log(e.getMessage());
        }
        return entry;
    }

    /**
     * Null on error, so callers cannot tell that case from a missing table.
     */
    protected synchronized ArrayList<DownloadEntry> getAllEntries() {
        ArrayList<DownloadEntry> result = null;
        try {
            result = (ArrayList<DownloadEntry>) dbHelper.getDao(DownloadEntry.class).queryForAll();
        } catch (Exception e) {
            ExceptionFormatter.log(e.getMessage());
        }
        return result;
    }

    synchronized void save(DownloadEntry entry) {
        upsert(entry);
    }

    /**
     * A missing row or a failed read reports idle.
     */
    synchronized DownloadStatus getStatus(String id) {
        DownloadEntry entry = getEntry(id);
        if (entry != null) {
            return entry.status;
        }
        return DownloadStatus.idle;
    }

    /**
     * createOrUpdate inserts when the id is new and updates otherwise; false only when it throws.
     */
    synchronized boolean upsert(DownloadEntry entry) {
        boolean result = true;
        try
        {
            dbHelper.getDao(DownloadEntry.class).createOrUpdate(entry);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    synchronized void remove(DownloadEntry entry) {
        try {
            dbHelper.getDao(DownloadEntry.class).delete(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
