// Stands in for the agent's source of the license server's session id.
package com.valbevan.fusionreactor.capi.license;

public interface ISessionProvider {
    String getSessionId();
}
