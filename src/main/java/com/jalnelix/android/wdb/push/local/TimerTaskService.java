/*
 * A started service that waits a delay on a one-thread executor and then may show the
 * "noBuyUserPush" reminder. The delay comes from the intent: an absolute "when" time takes
 * precedence over a relative "delayTime", and each adds five seconds. When the task fires, it
 * stops if the push was already shown today. Otherwise it cancels the pending local push and, only
 * with the app in the foreground and notifications enabled, shows the "param" content, tracks it,
 * removes that item and recalculates the next push. Each new start cancels the previous schedule,
 * and the service stops itself after the task.
 */
package com.jalnelix.android.wdb.push.local;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.core.manager.AppStatusManager;
import com.jalnelix.android.wdb.business.tool.NotificationsUtils;
import com.jalnelix.android.wdb.push.NotificationAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * 线程定时器任务。
 */


public class TimerTaskService extends Service {
    /**
     * "param" text of the latest start; each scheduled task keeps its own copy.
     */
    private String pushContent;
    /**
     * Executor of the most recent start, replaced on every start.
     */
    private ScheduledExecutorService scheduler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is nothing to schedule, so the service stays as it is.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // shutdownNow drops the previous start's delayed task, so only the latest start can fire.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        pushContent = intent.getStringExtra("param");
        long requestedDelay = intent.getLongExtra("delayTime", 0);
        long whenTime = intent.getLongExtra("when", 0); //实际推送触发时间点
        // With neither time given as a positive value, the service stops at once.
        if (whenTime <= 0 && requestedDelay <= 0) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        long current = System.currentTimeMillis();
        long delayTime;
        // Example: when = now + 60,000 gives a delay of 65,000 ms; with no "when" and delayTime
        // 30,000 the delay is 35,000 ms. A "when" more than five seconds past gives a non-positive
        // delay, and the task runs at once.
        if (whenTime > 0) {
            delayTime = whenTime - current + 5 * 1000; //若到推送触发时间点，任务没执行，5秒钟后执行
        } else {
            delayTime = requestedDelay + 5 * 1000; //若到推送触发时间点，任务没执行，5秒钟后执行
        }
        raisePriority();
        schedulePushCheck(delayTime);
        return super.onStartCommand(intent, flags, startId);
    }

    private void schedulePushCheck(long delay) {
        // The task uses its own executor and content, so those of a newer start are left alone.
        final ScheduledExecutorService executor = scheduler = new ScheduledThreadPoolExecutor(1);
        final String content = pushContent;
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                Log.e("TimerTaskService", content);
                boolean hasPushed = false;
                try {
                    hasPushed = LocalPushManager.hasTodayShow(getApplicationContext(), "noBuyUserPush");
                    Log.e("TimerTaskService", "hasPushed:" + hasPushed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Already shown today: stop without cancelling anything.
                if (hasPushed) {
                    executor.shutdownNow();
                    stopSelf();
                    return;
                }
                // The cancel runs before the foreground check, so a background run still drops the
                // pending push.
                LocalPushManager.cancelLocalPush(getApplicationContext(), "noBuyUserPush");
                if (!isAppForeground(getApplicationContext())) {
                    executor.shutdown();
                    stopSelf();
                    return;
                }
                // With notifications disabled, nothing is shown, removed or recalculated; the
                // service only stops.
                if (NotificationsUtils.isNotificationEnabled(getApplicationContext())) {
                    NotificationAgent.notifyPushMessage(getApplicationContext(), content);
                    Map<String, String> param = new HashMap<>(1);
                    param.put("type", "TimerTaskService");
                    param.put("timeStamp", String.valueOf(System.currentTimeMillis()));
                    WDUT.trackClickEvent("localpush_show", param);
                    try {
                        // Any removal failure is caught so the recalculation still runs.
                        LocalPushManager.removeTargetPushItem(content, getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //计算计划
                    LocalPushManager.calculateNextPush(TimerTaskService.this);
                }
                Log.e("TimerTaskService", "push from TimerTaskService");
                executor.shutdown();
                stopSelf();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Moves the service to the foreground with an empty notification. On API 18 and up it also
     * starts InnerService with the same id. Any Throwable is only logged, and scheduling
     * continues.
     */
    private void raisePriority() {
        Log.i("TimerTaskService", "try to increase local push priority");
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.startForeground(-135792468, new Notification());
            } else {
                this.startForeground(-135792468, new Notification());
                this.startService(new Intent(this, InnerService.class));
            }
        } catch (Throwable e) {
            Log.i("TimerTaskService", "try to increase local push priority error:" + e);
        }
    }

    private static boolean isAppForeground(Context context) {
        return AppStatusManager.getInstance().isApplicationForeground();
    }

    /**
     * Takes the foreground with the same id, then stops itself at once; onDestroy removes its
     * notification with stopForeground(true).
     */
    public static class InnerService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();

            try {
                this.startForeground(-135792468, new Notification());
            } catch (Throwable e) {
                Log.e("TimerTaskService", "InnerService set service for local push exception:%s.", e);
            }

            this.stopSelf();
        }

        @Override
        public void onDestroy() {
            this.stopForeground(true);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
