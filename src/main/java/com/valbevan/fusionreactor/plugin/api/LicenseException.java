package com.valbevan.fusionreactor.plugin.api;

/**
 * The license could not be checked or was not accepted.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }

    /**
     * Keep the cause so the underlying failure stays visible.
     */
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
