/*
 * Observer base that forwards only DownloadEntry arguments, such as those EntryManager.putEntry
 * sends, to onEntryUpdated; null or any other argument is dropped.
 */
package com.dalsaria.downloader.manager;

import com.dalvino.downloader.entities.DownloadEntry;

import java.util.Observable;
import java.util.Observer;

public abstract class EntryObserver implements Observer {
    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof DownloadEntry){
            onEntryUpdated((DownloadEntry) o);
        }
    }

    public abstract void onEntryUpdated(DownloadEntry entry);
}
