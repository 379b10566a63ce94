// Stands in for the agent's service that describes the server it runs in.
package com.valbevan.fusionreactor.server.discovery.api;

import java.util.Map;

public interface IServerLookup {
    Object getServer();

    Map<String, Object> serverToJson(Object server);
}
