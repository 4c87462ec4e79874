/*
 * Stand-in for the maker's remote config service (not rebuilt): the values are kept in the local
 * "config_center" SharedPreferences (a string per key); changing a stored value calls that key's
 * change listeners.
 */
package com.qualator.configcenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ConfigCenter {
    private static final ConfigCenter instance = new ConfigCenter();
    /** SharedPreferences holds its listeners weakly. */
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    public interface OnConfigChangedListener {
        void configChanged(String configKey, Object configValue);
    }

    public static ConfigCenter getInstance() {
        return instance;
    }

    public <T> void getConfig(Context context, String key, Class<T> type, OnValueLoadedListener<T> listener) {
        listener.onValueLoaded(type.cast(getConfigSync(context, key, type)));
    }

    public Object getConfigSync(Context context, String key, Class<?> type) {
        return prefs(context).getString(key, null);
    }

    public void addConfigChangedListener(Context context, final String key, final OnConfigChangedListener listener) {
        SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String changedKey) {
                if (key.equals(changedKey)) {
                    listener.configChanged(key, prefs.getString(key, null));
                }
            }
        };
        listeners.add(prefsListener);
        prefs(context).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("config_center", Context.MODE_PRIVATE);
    }
}
