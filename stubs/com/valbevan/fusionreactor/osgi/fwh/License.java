// Stands in for the agent's license value, handed to its license listeners.
package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.capi.license.LicenseType;

import java.util.Objects;

public class License {
    private final LicenseState state;
    private final LicenseType type;
    private final boolean cloud;
    private final boolean shipping;
    private final String key;

    public License(LicenseState state, LicenseType type, boolean cloud, boolean shipping, String key) {
        this.state = state;
        this.type = type;
        this.cloud = cloud;
        this.shipping = shipping;
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof License)) {
            return false;
        }
        License other = (License) o;
        return state == other.state && type == other.type && cloud == other.cloud && shipping == other.shipping && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, type, cloud, shipping, key);
    }

    @Override
    public String toString() {
        return "License state=" + state + " type=" + type + " cloud=" + cloud + " shipping=" + shipping + " key=" + key;
    }
}
