// Stands in for the agent's version service.
package com.valbevan.fusionreactor.api;

public interface IVersion {
    int getMajor();

    int getMinor();

    String getVersion();
}
