// Stands in for the agent's license editions.
package com.valbevan.fusionreactor.capi.license;

public enum LicenseType {
    ULT,
    ENT,
    STD
}
