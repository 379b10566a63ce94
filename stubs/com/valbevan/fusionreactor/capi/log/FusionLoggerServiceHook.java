// Stands in for the agent's static hook through which its own code reaches the logging service.
package com.valbevan.fusionreactor.capi.log;

public class FusionLoggerServiceHook {
    private static volatile IFusionLoggerService logger;

    public static void setLogger(IFusionLoggerService service) {
        logger = service;
    }
}
