/*
 * Stand-in for the host app's small key-value file store: longs in the "buyer_file"
 * SharedPreferences, 0 when absent.
 */
package com.fenvolin.qualator.buyer.util;

import android.content.Context;

public class FileUtil {
    private static final String FILE = "buyer_file";

    public interface Action<T> {
        void call(T t);
    }

    public static void saveLong(Context context, String key, long value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static void loadLong(Context context, String key, Action<Long> action) {
        action.call(context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(key, 0));
    }
}
