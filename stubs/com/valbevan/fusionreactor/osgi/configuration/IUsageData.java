// Stands in for the agent's interface that tells whether a kind of data may be collected.
package com.valbevan.fusionreactor.osgi.configuration;

public interface IUsageData {
    boolean isEnabled(String type);
}
