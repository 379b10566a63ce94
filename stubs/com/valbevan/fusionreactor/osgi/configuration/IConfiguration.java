// Stands in for the agent's reactor.conf interface as its services read and write it.
package com.valbevan.fusionreactor.osgi.configuration;

import java.util.Map;

public interface IConfiguration {
    String getStringValueOrDefault(String key, String defaultValue);

    boolean getBooleanValueOrDefault(String key, boolean defaultValue);

    /** @return whether the value was written */
    boolean setValue(String key, String value);

    /** Sets each value, removing a key whose value is "__DELETE__"; @return whether it was written */
    boolean applyChanges(Map<String, String> changes);
}
