package com.valbevan.fusionreactor.plugin.api;

/**
 * The license server is not contacted because offline mode is set (-Dfrlicenseservice.offline).
 */
public class ForcedOfflineException extends LicenseException {
    /**
     * Carries a fixed message that names neither the key nor the server.
     */
    public ForcedOfflineException() {
        super("The license service is forced offline");
    }
}
