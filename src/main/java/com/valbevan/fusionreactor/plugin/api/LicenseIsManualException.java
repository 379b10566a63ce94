package com.valbevan.fusionreactor.plugin.api;

/**
 * A manually activated license was deactivated here only; the license server still counts it.
 */
public class LicenseIsManualException extends LicenseException {
    public LicenseIsManualException() {
        // Local deactivation has already happened when this is thrown.
        super("The license was manually activated: deactivate it on the license server too");
    }
}
