package com.valbevan.fusionreactor.plugin.api;

import com.valbevan.fusionreactor.capi.http.HttpException;

/**
 * The license actions the agent offers: activate, renew, apply a new key and deactivate.
 */
public interface IODLicenseService {

    /**
     * Where the license key in use was found.
     */
    enum LicenseKeyLocation {
        /**
         * Ordered by precedence: a system property beats reactor.conf, which beats cloud.key,
         * which beats license.key.
         */
        SYSTEM_PROPERTY,
        REACTOR_CONF,
        CLOUD_KEY,
        LICENSE_KEY,
        NONE
    }

    void activate() throws LicenseException, HttpException;

    void renew() throws LicenseException, HttpException;

    /**
     * The key is stored even when the license server refuses it.
     */
    void apply(String newLicenseKey) throws LicenseException, HttpException;

    void deactivate() throws LicenseException, HttpException;

    LicenseKeyLocation getLicenseKeyLocation();
}
