package com.valbevan.fusionreactor.plugin.odl.internal.api;

import java.util.Map;

/**
 * Gives one section of the license request: its data under the provider's name.
 */
public interface IDataProvider {
    /**
     * The name becomes the request's top-level key for this section's data.
     */
    String getName();

    Map<String, Object> getData();
}
