/*
 * Process-wide holder of one DownloadListener, read by EntryManager and Downloader, which call it
 * only when it is non-null.
 */
package com.dalsaria.downloader.manager;

public class CallbackHolder{
    /**
     * Public with no setter, so it is assigned directly.
     */
    public DownloadListener callback;
    private static CallbackHolder instance;

    private CallbackHolder() {
    }

    public DownloadListener getCallback(){
        return callback;
    }

    public static CallbackHolder getInstance(){
        if (instance == null){
            synchronized (CallbackHolder.class){
                instance = new CallbackHolder();
            }
        }
        return instance;
    }
}
