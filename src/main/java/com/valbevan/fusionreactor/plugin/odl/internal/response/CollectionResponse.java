package com.valbevan.fusionreactor.plugin.odl.internal.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.HashCodeUtils;

/**
 * This class models the collection response in the config response from the ODL server
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionResponse {
	/**
	 * Boxed rather than primitive so an absent field stays null instead of defaulting to false;
	 * toString prints null in that case.
	 */
	public Boolean usage;
	public Boolean config;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("CollectionResponse@").append(HashCodeUtils.toHexStringForObject(this))
				.append(" usage=")
				.append(usage).append(" config=").append(config);
		return str.toString();
	}
}
