/*
 * Process-wide store of download entries keyed by id that is also an Observable. putEntry stores
 * an entry and pushes it to registered observers and then to the CallbackHolder listener, while
 * removals change the map silently.
 */
package com.dalsaria.downloader.manager;

import android.content.Context;

import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

public class EntryManager extends Observable {
    private static EntryManager instance;
    /**
     * Insertion order is kept, so getPausedEntries lists entries by when their id was first put;
     * putting an existing id replaces the entry in place.
     */
    private LinkedHashMap<String, DownloadEntry> entries;
    private final Context context;

    private EntryManager(Context context) {
        this.context = context;
        entries = new LinkedHashMap<String, DownloadEntry>();
    }

    public static synchronized EntryManager getInstance(Context context) {
        if (instance == null) {
            instance = new EntryManager(context);
        }
        return instance;
    }

    /**
     * A null entry is ignored. setChanged must come before notifyObservers or Observable skips the
     * notification, and the entry itself is the argument that EntryObserver filters on.
     */
    public void putEntry(DownloadEntry entry) {
        if (entry != null) {
            entries.put(entry.id, entry);
            setChanged();
            notifyObservers(entry);
            if (CallbackHolder.getInstance().getCallback() != null) {
                CallbackHolder.getInstance().getCallback().onEntryChanged(entry);
            }
        }
    }

    public void removeEntry(DownloadEntry entry) {
        entries.remove(entry.id);
    }

    /**
     * Returns null, not an empty list, when no entry is paused.
     */
    public ArrayList<DownloadEntry> getPausedEntries() {
        ArrayList<DownloadEntry> pausedEntries = null;
        for (Map.Entry<String, DownloadEntry> entry : entries.entrySet()) {
            if (entry.getValue().status == DownloadStatus.paused) {
                if (pausedEntries == null) {
                    pausedEntries = new ArrayList<DownloadEntry>();
                }
                pausedEntries.add(entry.getValue());
            }
        }
        return pausedEntries;
    }

    public DownloadEntry getEntry(String id){
        return entries.get(id);
    }

    public boolean containsEntry(String id) {
        return entries.containsKey(id);
    }

    public void removeEntry(String id) {
        entries.remove(id);
    }
}
