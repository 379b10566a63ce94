// Stands in for the agent's handle on a scheduled task.
package com.valbevan.fusionreactor.plugin.toolkit.thread;

public interface IScheduledTask {
    void cancel();
}
