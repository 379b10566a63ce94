// Stands in for the agent's logging service interface, which the plug-in's logging component implements.
package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

public interface IFusionLoggerService {
    void log(String logPrefix, Level level, String message, Throwable t);
}
