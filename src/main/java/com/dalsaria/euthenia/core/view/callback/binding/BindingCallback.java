/*
 * Callback told when a binder binds or unbinds. The view arrives in a WeakReference, so holding
 * the callback does not keep the view alive, and get() may return null.
 */
package com.dalsaria.euthenia.core.view.callback.binding;

import android.view.View;

import com.dalsaria.euthenia.core.data.remote.entity.AdEntity;
import com.dalsaria.euthenia.core.view.ad.binder.ViewBinder;
import com.dalsaria.euthenia.core.view.model.AdModel;

import java.lang.ref.WeakReference;

/**
 * 绑定状态回调
 */
public interface BindingCallback<V extends View, M extends AdModel<AdEntity>> {
    void onBind(ViewBinder<V, M> binder, M model, WeakReference<V> viewRef);

    void onUnbind();
}
