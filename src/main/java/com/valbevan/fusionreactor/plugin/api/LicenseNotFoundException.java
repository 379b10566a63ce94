package com.valbevan.fusionreactor.plugin.api;

/**
 * The license server does not know or refused the license key.
 */
public class LicenseNotFoundException extends LicenseException {
    public LicenseNotFoundException(String licenseKey) {
        // The key appears verbatim, e.g. "License not found: SOME-KEY".
        super("License not found: " + licenseKey);
    }
}
