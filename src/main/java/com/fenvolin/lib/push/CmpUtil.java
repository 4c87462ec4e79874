/*
 * Shared static helpers for the push package: posting work to the main thread, checking the
 * current process and network, building gateway request URLs, mapping push types to report codes,
 * and blocking until KDPushManager finishes init. Each helper catches its own failures and falls
 * back to a default instead of throwing. The exception is waitPushInit, which keeps waiting until
 * init is done.
 */
package com.fenvolin.lib.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.util.List;

/**
 * 工具
 */
class CmpUtil {

    private static final Logger logger = LoggerFactory.getLogger(PushConstants.TAG);

    /**
     * Bound to the main looper at class load, so runnables run on the UI thread whatever thread
     * posts them.
     */
    private  static Handler handler = new Handler(Looper.getMainLooper());
    public static void runInUIThread(Runnable runnable, long delay){
        handler.postDelayed(runnable,delay);
    }

    /**
     * Starts as true, so a lookup that throws counts as the main process. A lookup that returns ""
     * does not match the package name, so it yields false.
     */
    public static boolean isMainProcess(Context context){
        boolean result = true;
        try {
            result = getCurProcessName(context).equals(context.getPackageName());
        } catch (Exception e) {

        }
        return result;
    }

    public static void runInUIThread(Runnable runnable){
        runInUIThread(runnable,0);
    }

    /**
     * Finds the entry in the running-process list whose pid is this process's pid. A missing
     * ActivityManager, a null list or no match all give "".
     */
    public static String getCurProcessName(Context context) {
        String curProcName = "";

        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(mActivityManager == null)
            return "";

        List<ActivityManager.RunningAppProcessInfo> runningApps = null;
        try {
            runningApps = mActivityManager.getRunningAppProcesses();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(runningApps == null)
            return "";

        // A null entry stops the whole search and returns "", even if a later entry would match.
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if(procInfo == null)
                return "";

            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return curProcName;
    }

    public static boolean isNetworkAvalid(Context context)
    {
        // Starts as true, so a null context or an exception counts as online. Only a null active
        // NetworkInfo gives false.
        boolean bRet = true;
        ConnectivityManager connMgr = null;
        if(context != null)
        {
            try{
                connMgr = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if(info == null)
                    return false;
                // Either flag is enough, so a network that is available but not yet connected
                // counts as usable.
                bRet = info.isAvailable() || info.isConnected();
            }catch (Exception ignore){}
        }
        return bRet;
    }

    /**
     * Joins the base address chosen by KDPushManager.isDebug(), the API version and the method
     * name with "/". For example, method "x" with KD_APIV 3 gives base + "/3/x". A missing version
     * gives base + "//x".
     */
    public static String createRequestUrl(Context context, String methodName){
        StringBuilder url_sb = new StringBuilder();
        url_sb.append(KDPushManager.isDebug() ? "https://gw.test.qualator.com/app" : "https://gw.api.qualator.com/app");
        url_sb.append("/");
        url_sb.append(getAPIV(context));
        url_sb.append("/");
        url_sb.append(methodName);
        return url_sb.toString();
    }
    private static final String getAPIV(Context context){
        String ApiV = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            // A missing meta-data bundle or key yields "", which the check below reports.
            ApiV = metaData == null || !metaData.containsKey("KD_APIV") ? "" : "" + metaData.getInt("KD_APIV");
            // Reads the integer meta-data KD_APIV from the app manifest and returns it as a
            // string, or "" if it cannot be read.
            if(TextUtils.isEmpty(ApiV)){
                logger.e("APIV not set , please check");
                ApiV = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("obtain app APIV error",e);
            ApiV = "";
        }
        return ApiV;
    }

    /**
     * Maps the five known push types to numeric report codes. Any other type, including GETUI_PLUS
     * and null, falls back to the same code as GETUI.
     */
    public static int getReportPushType(PushConstants.PushType pushType) {
        if (pushType == PushConstants.PushType.GETUI) {
            return 3001;
        }

        if (pushType == PushConstants.PushType.XIAOMI) {
            return 2001;
        }

        if (pushType == PushConstants.PushType.XINGE) {
            return 3002;
        }

        if (pushType == PushConstants.PushType.HW) {
            return 2002;
        }

        if (pushType == PushConstants.PushType.MZ) {
            return 2003;
        }

        return 3001;
    }

    /**
     * Blocks the calling thread until KDPushManager reports init is done, checking about every 10
     * ms. There is no upper time limit, so a caller on the main thread stays blocked until init
     * completes.
     */
    public static void waitPushInit(Context context){
        long s = System.currentTimeMillis();
        KDPushManager pushManager = KDPushManager.getInstance(context);
        if(!pushManager.hasInit()){
            String lock = Thread.currentThread().getName();
            // Object.wait needs the monitor of the object it is called on, so the loop
            // synchronizes on the lock string before calling lock.wait.
            synchronized (lock) {
                // 因为有可能出现超时，所以做一个循环判断
                while (!pushManager.hasInit()) {
                    try {
                        logger.v("wait push init:" +Thread.currentThread().getName());
                        // 此处最多只会等待10ms，保证不会等待太长时间
                        lock.wait(10);
                    } catch (Throwable ignore) {

                    }
                }
            }
        }
        // The elapsed time covers the whole wait. Anything over one second is logged as an error
        // but still returns normally.
        long d = System.currentTimeMillis() - s;
        if(d > 1000){
            logger.e("wait push init spent too much time:" + d);
        }
    }
}
