// Stands in for the agent's view of the license.
package com.valbevan.fusionreactor.capi.license;

public interface ILicense {
    boolean isLicensed();

    String getLicenseName();
}
