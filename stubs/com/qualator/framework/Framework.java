/*
 * Stand-in for the host's plug-in framework (not rebuilt): the running Application.
 */
package com.qualator.framework;

import android.app.ActivityThread;
import android.app.Application;

public class Framework {
    public static Application appContext() {
        return ActivityThread.currentApplication();
    }
}
