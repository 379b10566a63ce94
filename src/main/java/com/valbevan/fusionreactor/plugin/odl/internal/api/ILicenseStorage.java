package com.valbevan.fusionreactor.plugin.odl.internal.api;

import com.valbevan.fusionreactor.plugin.api.IODLicenseService;

/**
 * Finds and keeps the license key.
 */
public interface ILicenseStorage {
    String getLicenseKey();

    /**
     * @return false when the key could not be persisted
     */
    boolean setLicenseKey(String licenseKey);

    /**
     * NONE when no location holds a key; otherwise the highest-precedence location that does.
     */
    IODLicenseService.LicenseKeyLocation getLicenseKeyLocation();
}
