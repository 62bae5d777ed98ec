/*
 * Listener for view binding events, generic in a view type V and a model type M.
 */
package com.dalsaria.euthenia.core.view.ad.binder;

/**
 * 视图绑定事件监听
 */
public interface BinderListener<V, M> {
    void onError(Throwable throwable);

    void onBound(V view, M model);

    void onClick();

    void onClose();

    void onFinished(String message);

    void onFailed(Throwable throwable);
}
