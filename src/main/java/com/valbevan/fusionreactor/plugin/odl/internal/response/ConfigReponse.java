/*
 * Holds the config part of a server reply as one nested CollectionResponse, which Jackson fills
 * while skipping unknown JSON properties.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.HashCodeUtils;

/**
 * This class models the config response from the ODL server
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigReponse {
	public CollectionResponse collection;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("ConfigReponse@").append(HashCodeUtils.toHexStringForObject(this));
		// A missing collection is left out of the text instead of being printed as null.
		if (collection != null) {
			str.append(" collection=").append(collection);
		}
		return str.toString();
	}
}
