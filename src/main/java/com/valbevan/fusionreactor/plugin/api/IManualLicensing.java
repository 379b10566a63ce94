package com.valbevan.fusionreactor.plugin.api;

/**
 * Activation without a connection: the request is carried to the license server by hand and its
 * response pasted back.
 */
public interface IManualLicensing {
    /**
     * A response for another instance, or one that is not base64, is refused with
     * LicenseException.
     */
    void activate(String newLicenseKey, String activationResponse) throws LicenseException;

    String getActivationInputString(String newLicenseKey);

    String getDeactivationInputString();
}
