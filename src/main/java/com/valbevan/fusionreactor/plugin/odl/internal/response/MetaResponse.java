/*
 * Carries one title, message and severity entry from the meta list of a license reply and exposes
 * them through the IMetaInfo getters. Unknown JSON properties are skipped when Jackson fills it.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valbevan.fusionreactor.plugin.api.IMetaInfo;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.HashCodeUtils;

/**
 * This class models the meta response in the license response from the ODL server
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaResponse implements IMetaInfo {
	public String title;
	public String message;
	public String severity;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("MetaResponse@").append(HashCodeUtils.toHexStringForObject(this));
		str.append(" title=").append(title);
		str.append(" message=").append(message);
		str.append(" severity=").append(severity);
		return str.toString();
	}

	/**
	 * The getters return the public fields directly, so any of them may be null when the server
	 * left it out.
	 */
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getSeverity() {
		return severity;
	}

	@Override
	public String getTitle() {
		return title;
	}
}
