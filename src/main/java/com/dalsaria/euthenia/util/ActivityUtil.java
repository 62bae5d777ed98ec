/*
 * Stores the host activity behind a weak reference, so holding it does not keep a finished
 * activity alive; getActivity returns null before init or after collection.
 */
package com.dalsaria.euthenia.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 保存接入方的 Activity
 */
public final class ActivityUtil {
    private static WeakReference<Activity> activityRef;

    private ActivityUtil() {
    }

    public static void init(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }
}
