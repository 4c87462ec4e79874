/*
 * Stand-in for the maker's remote config service: receives a config value.
 */
package com.qualator.configcenter;

public interface OnValueLoadedListener<T> {
    void onValueLoaded(T value);
}
