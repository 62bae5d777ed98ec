/*
 * Observer that passes DalsariaDownEntry payloads from notifyObservers to the subclass's
 * notifyUpdate and silently ignores any other payload, including null.
 */
package com.dalvino.downloader.notify;

import com.dalvino.downloader.entities.DalsariaDownEntry;

import java.util.Observable;
import java.util.Observer;

/**
 * 此类将用来观察下载元素被改变的状态
 */
public abstract class DataWatcher implements Observer{

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof DalsariaDownEntry){
			notifyUpdate((DalsariaDownEntry)data);
		}
	}

	public abstract void notifyUpdate(DalsariaDownEntry data);
}
