// Stands in for the agent's scheduler service: one daemon thread, delays in milliseconds.
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Scheduler implements IScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "agent-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public IScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelay, long delay) {
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, initialDelay, delay, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }
}
