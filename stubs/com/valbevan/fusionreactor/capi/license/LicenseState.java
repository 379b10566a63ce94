// Stands in for the agent's license states.
package com.valbevan.fusionreactor.capi.license;

public enum LicenseState {
    ACTIVE,
    DISABLED,
    EXPIRED,
    NOTFOUND,
    DEACTIVATED
}
