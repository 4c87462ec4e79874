/*
 * Stand-in for the maker's executor library: one shared pool of daemon threads for IO work.
 */
package com.jalnelix.android.lib.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public enum VExecutorManager {
    INSTANCE;

    private final ExecutorService io = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "v-io");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ExecutorService io() {
        return io;
    }
}
