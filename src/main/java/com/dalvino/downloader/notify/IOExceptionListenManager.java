/*
 * Lazily creates one shared holder for a single IOExceptionListener. getInstance is synchronized,
 * so concurrent first calls still end up with one instance.
 */
package com.dalvino.downloader.notify;

/**
 * 保存调用者设置的IOExceptionListener
 */
public class IOExceptionListenManager {
    private static IOExceptionListenManager instance;
    private IOExceptionListener listener;

    private IOExceptionListenManager() {
    }

    public static synchronized IOExceptionListenManager getInstance() {
        if (instance == null) {
            instance = new IOExceptionListenManager();
        }
        return instance;
    }

    public IOExceptionListener getListenr() {
        return listener;
    }

    /**
     * A new listener replaces any earlier one, and null clears it. Until a listener is set, the
     * getter returns null.
     */
    public void setListener(IOExceptionListener listener) {
        this.listener = listener;
    }
}
