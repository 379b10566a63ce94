// Stands in for the agent's listener for license changes.
package com.valbevan.fusionreactor.osgi.fwh;

public interface IFrameworkLicenseCallback {
    /** @param oldLicense null when there was none before */
    void licenseChanged(License oldLicense, License newLicense);
}
