// Stands in for the agent's scheduler service.
package com.valbevan.fusionreactor.plugin.toolkit.thread;

public interface IScheduler {
    /** Delays in milliseconds. */
    IScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelay, long delay);
}
