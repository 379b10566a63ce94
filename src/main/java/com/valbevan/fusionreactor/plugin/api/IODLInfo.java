package com.valbevan.fusionreactor.plugin.api;

import java.util.Map;

/**
 * A component that shows its state on the license info page: a title and its values.
 */
public interface IODLInfo {
    /**
     * Shown as the heading "== title" in the agent's status output.
     */
    String getTitle();

    Map<String, Object> getInfo();
}
