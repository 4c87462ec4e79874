/*
 * Stand-in for the maker's app-state tracker: this process is in the foreground when
 * ActivityManager lists it with foreground importance.
 */
package com.jalnelix.android.lib.ut.core.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.qualator.framework.Framework;

import java.util.List;

public class AppStatusManager {
    private static final AppStatusManager instance = new AppStatusManager();

    public static AppStatusManager getInstance() {
        return instance;
    }

    public boolean isApplicationForeground() {
        ActivityManager am = (ActivityManager) Framework.appContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = Framework.appContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == Process.myPid() || packageName.equals(info.processName)) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
