/*
 * Static helpers read and write string, long and boolean values in one private SharedPreferences
 * file named "preference_push", opening it afresh on every call. Each writer uses commit(), so it
 * blocks until the value is written to disk and returns whether the write succeeded. Each getter
 * without a default delegates to its three-argument form.
 */
package com.fenvolin.lib.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送SharedPre处理类
 */
public class PushPreferences {

    /**
     * 存String值
     */
    public static boolean putString(Context context, String key, String value) {
        // Getting the file by name on every call returns the same shared instance, so values
        // written here are visible to any later getter.
        SharedPreferences sp = context.getSharedPreferences("preference_push",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * 取String值
     */
    public static String getString(Context context, String key) {
        // A missing key yields null.
        return getString(context, key, null);
    }

    /**
     * 取String值
     */
    public static String getString(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences("preference_push",
                Context.MODE_PRIVATE);
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return sp.getString(key, defValue);
    }

    /**
     * 存Long值
     */
    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences("preference_push",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * 取Long值
     */
    public static long getLong(Context context, String key) {
        // A missing key yields -1, so a stored -1 cannot be told apart from an absent key.
        return getLong(context, key, -1);
    }

    /**
     * 取Long值
     */
    public static long getLong(Context context, String key, long def) {
        SharedPreferences sp = context.getSharedPreferences("preference_push",
                Context.MODE_PRIVATE);
        return sp.getLong(key, def);
    }

    /**
     * 存Boolean值
     */
    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("preference_push",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * 取Boolean值
     */
    public static boolean getBoolean(Context context, String key) {
        // A missing key yields false, so a stored false looks the same as an absent key.
        return getBoolean(context, key, false);
    }

    /**
     * 取Boolean值
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences("preference_push",
                Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }
}
