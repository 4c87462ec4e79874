/*
 * Stand-in for the maker's thread instrumentation: runs everything on the wrapped executor and
 * ignores shutdown, so a shared pool cannot be shut down by one of its users.
 */
package com.jalnelix.android.lib.instrument.thread;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class IgnoreShutdownExecutorService extends AbstractExecutorService {
    private final ExecutorService delegate;

    public IgnoreShutdownExecutorService(ExecutorService delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return false;
    }
}
