package com.valbevan.fusionreactor.plugin.api;

import java.util.Date;

/**
 * The license server asked not to be contacted again before the embargo (epoch millis).
 */
public class LicenseEmbargoException extends LicenseException {
    public LicenseEmbargoException(long embargo) {
        // The embargo is shown in the JVM's default time zone.
        super("License request embargoed until " + new Date(embargo));
    }
}
