/*
 * Base class that binds an ad model to a view and turns remote-control keys on that view into
 * click and close events. bind stores the model, lets the subclass fill the view in onBind, then
 * sets itself as the view's key listener and tells the event listener and binding callback. Any
 * failure in these steps goes to the listener's onError instead of the caller. unbind tells the
 * binding callback first and then the subclass's unbindView, and its exceptions do reach the
 * caller.
 */
package com.dalsaria.euthenia.core.view.ad.binder;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.dalsaria.euthenia.core.data.remote.entity.AdCommon;
import com.dalsaria.euthenia.core.data.remote.entity.AdEntity;
import com.dalsaria.euthenia.core.view.ad.AdStyle;
import com.dalsaria.euthenia.core.view.callback.binding.BindingCallback;
import com.dalsaria.euthenia.core.view.exception.BindException;
import com.dalsaria.euthenia.core.view.model.AdModel;
import com.dalsaria.euthenia.ui.style.h5.H5Manager;
import com.dalsaria.euthenia.util.UrlUtil;

import java.lang.ref.WeakReference;

/**
 * 视图绑定封装
 *
 */

public abstract class ViewBinder<V extends View, M extends AdModel<AdEntity>> implements View.OnKeyListener {
    protected static final String TAG = ViewBinder.class.getSimpleName();

    /**
     * Weak, so the binder does not keep the view alive; getView returns null before the first bind
     * or once the view is collected.
     */
    private WeakReference<V> viewRef;

    /**
     * Set by bind before onBind runs, so it is in place whenever the key listener installed by
     * doBind fires.
     */
    protected AdModel model;

    @Nullable
    protected BinderListener<V, M> eventListener;

    private BindingCallback<V, M> bindingCallback;

    /**
     * 响应状态
     */
    private boolean enabled;

    /**
     * 设置绑定状态回调
     *
     * @param bindingCallback 回调
     */
    public void setBindingCallback(BindingCallback<V, M> bindingCallback) {
        this.bindingCallback = bindingCallback;
    }

    @Nullable
    public BinderListener<V, M> getEventListener() {
        return eventListener;
    }

    /**
     * 绑定监听器
     *
     * @param eventListener 监听器
     */
    public void setEventListener(@Nullable BinderListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * 绑定视图
     *
     * @param view  欲绑定的视图
     * @param model 模型
     */
    public final void bind(View view, AdModel<AdEntity> model) {
        try {
            this.model = model;
            // The casts are unchecked, so any ClassCastException from a mismatched type is thrown
            // inside the try and reported through onError.
            doBind((V) view, (M) model);
        } catch (Throwable throwable) {
            if (eventListener != null) {
                eventListener.onError(throwable);
            }
        }
    }

    private void doBind(V view, M model) throws Throwable {
        viewRef = new WeakReference<>(view);
        // viewRef is set before onBind, so getView still returns the view after a failed bind; a
        // false result stops before the key listener and notifications.
        if (!onBind(view, model)) {
            throw new BindException("Target bind error.");
        }
        view.setOnKeyListener(this);
        if (eventListener != null) {
            eventListener.onBound(view, model);
        }
        if (bindingCallback != null) {
            bindingCallback.onBind(this, model, viewRef);
        }
    }

    /**
     * 视图解除绑定
     *
     * @param view 视图
     */
    public final void unbind(View view) throws Throwable {
        if (bindingCallback != null) {
            bindingCallback.onUnbind();
        }
        unbindView((V) view);
    }

    /**
     * 获取绑定的view
     *
     * @return 绑定的view
     */
    @Nullable
    public V getView() {
        return viewRef == null ? null : viewRef.get();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // true consumes the key; with no event listener every key passes on.
        boolean consume = true;
        if (eventListener == null) {
            consume = false;
        } else {
            final AdCommon common = model.getData().getCommon();
            // Enter or center (not key-up) on a splash ad is a click. The right key, or any other
            // key on a screen saver, is a close. Remaining keys are consumed only for splash ads.
            Integer styleType = common.getStyleType();
            //监听点击事件
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    && event.getAction() != KeyEvent.ACTION_UP
                    && styleType == AdStyle.SPLASH.getCode()) {
                // A click needs common.isClickable(false) and a non-empty jump URL. onClick fires
                // at once, and the formatted URL opens 500 ms later through a Handler on the
                // calling thread's Looper, with true passed when the jump type is 1.
                if (common.isClickable(false) && !TextUtils.isEmpty(common.getJumpUrl())) {
                    final String jumpUrl = UrlUtil.format(common.getJumpUrl());
                    eventListener.onClick();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            H5Manager.getInstance()
                                    .getOpener()
                                    .open(jumpUrl, common.getJumpType() == 1);
                        }
                    }, 500);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || styleType == AdStyle.SCREEN_SAVER.getCode()) {
                // Key-up is consumed with no event, since the earlier key action already acted.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // 按下时已处理
                } else if (enabled && common.getDuration(0) - common.getDelay(100) >= model.getElapsedTime()) {
                    // For example, if getDuration(0) returns 5000 and getDelay(100) returns 100,
                    // an elapsed time of 3000 closes (4900 >= 3000), while 4950 falls to the next
                    // branch.
                    eventListener.onClose();
                } else {
                    // Here only a screen saver closes; a right key on other styles is consumed
                    // with no event.
                    if (styleType == AdStyle.SCREEN_SAVER.getCode()) {
                        eventListener.onClose();
                    }
                }
            } else {
                if (styleType == AdStyle.SPLASH.getCode()) {
                    consume = true;
                } else {
                    consume = false;
                }
            }
        }
        return consume;
    }


    /**
     * Read only in the right-key branch, where it gates the duration check.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 创建视图
     *
     * @param context 上下文
     * @return 待创建的视图
     */
    @MainThread
    @Nullable
    public abstract V createView(@NonNull Context context);

    /**
     * 处理视图解除绑定
     *
     * @param view 解除绑定的视图
     */
    public abstract void unbindView(V view) throws Throwable;

    /**
     * 处理绑定视图
     *
     * @param view  欲绑定的视图
     * @param model 对应的模型
     * @return 绑定是否成功
     */
    protected abstract boolean onBind(V view, M model) throws Throwable;

}
