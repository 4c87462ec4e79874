/*
 * Stand-in for the host's plug-in framework (not rebuilt): a plug-in activity's hooks. Plain: the
 * base context is kept, no theme is replaced, the lifecycle hooks do nothing.
 */
package com.qualator.framework.bundle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PluginPresenter {
    public PluginPresenter(Activity activity) {
    }

    public Context createContext(Context base) {
        return base;
    }

    public int getTheme(int resid) {
        return 0;
    }

    public void onCreate() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void startActivityForResult(Intent intent) {
    }
}
