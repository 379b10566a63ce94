// Stands in for the agent's server discovery: describes this JVM's own process from the JDK.
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;

import java.util.HashMap;
import java.util.Map;

public class ServerLookup implements IServerLookup {
    @Override
    public Object getServer() {
        return ProcessHandle.current();
    }

    @Override
    public Map<String, Object> serverToJson(Object server) {
        ProcessHandle process = (ProcessHandle) server;
        Map<String, Object> map = new HashMap<>();
        map.put("pid", process.pid());
        map.put("command", process.info().command().orElse(null));
        map.put("start_ts", process.info().startInstant().map(start -> start.toEpochMilli()).orElse(null));
        return map;
    }
}
