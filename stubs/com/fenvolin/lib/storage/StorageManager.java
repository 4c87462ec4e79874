/*
 * Stand-in for the maker's storage library: plain Context SharedPreferences.
 */
package com.fenvolin.lib.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageManager {
    private static final StorageManager instance = new StorageManager();

    public static StorageManager getInstance() {
        return instance;
    }

    public SharedPreferences getSharedPreferences(Context context, String name, int mode, boolean flag) {
        return context.getSharedPreferences(name, mode);
    }
}
