/*
 * Holds one server notification with its text, its severity and its banner, read and dismissible
 * flags, as public fields that Jackson fills while skipping unknown JSON properties. toString
 * lists every field for logging.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.HashCodeUtils;

/**
 * This class models the notification response from the ODL server
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationResponse {
	public String id;
	public String title;
	public String message;
	public String severity;
	/**
	 * These flags are boxed Booleans, so each stays null rather than false when the server omits
	 * it, and toString then prints null.
	 */
	public Boolean banner;
	public Boolean read;
	public Boolean dismissible;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("NotificationResponse@").append(HashCodeUtils.toHexStringForObject(this));
		str.append(" id=").append(id);
		str.append(" title=").append(title);
		str.append(" message=").append(message);
		str.append(" severity=").append(severity);
		str.append(" banner=").append(banner);
		str.append(" read=").append(read);
		str.append(" dismissible=").append(dismissible);
		return str.toString();
	}
}
