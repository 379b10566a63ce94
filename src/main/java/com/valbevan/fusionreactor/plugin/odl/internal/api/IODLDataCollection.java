package com.valbevan.fusionreactor.plugin.odl.internal.api;

import com.valbevan.fusionreactor.plugin.odl.internal.response.CollectionResponse;

/**
 * Takes the license server's settings for which data the agent may collect.
 */
public interface IODLDataCollection {
    /**
     * Takes the collection settings section of a parsed license response.
     */
    void update(CollectionResponse collection);
}
