/*
 * Writes debug messages under the UpdateLog tag, with no build flag check.
 */
package com.dalsaria.update.util;

import android.util.Log;

public class UpdateLog {
    public static void log(String msg) {
        Log.d("UpdateLog", msg);
    }
}
