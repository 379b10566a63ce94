// Stands in for the agent's data shipping configuration, as the license server sends it; only its id is read here.
package com.valbevan.fusionreactor.plugin.observability.api.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkConfigResponse {
    public String id;
}
