/*
 * Hands each runnable to one static ExecutorService, created at class load, that wraps the
 * library's shared IO executor.
 */
package com.fenvolin.lib.push;

import com.jalnelix.android.lib.executor.VExecutorManager;
import com.jalnelix.android.lib.instrument.thread.IgnoreShutdownExecutorService;

import java.util.concurrent.ExecutorService;

/**
 * Runs tasks on the shared IO executor.
 */
class TaskExecutor {
    private static ExecutorService executor = new IgnoreShutdownExecutorService(VExecutorManager.INSTANCE.io());

    public static void execute(Runnable command) {
        executor.execute(command);
    }
}
