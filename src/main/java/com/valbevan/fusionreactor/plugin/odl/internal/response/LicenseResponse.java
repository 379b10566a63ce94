/*
 * Holds the license reply from the server as public fields, with nested config, meta and
 * notification objects, which Jackson fills while skipping unknown JSON properties. Callers can
 * check isValid before they rely on the core license fields, and toString renders the whole reply
 * for logging.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.odl.internal.impl.HashCodeUtils;

import java.util.Date;
import java.util.List;

/**
 * This class models the license response from the ODL server.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseResponse {
	public String uid;
	public Boolean active;
	public String edition;
	public Boolean cloud;
	public Long lease;
	public String session_id;
	public String client_id;
	public Long next_ping;
	public List<MetaResponse> meta;
	public ConfigReponse config;
	public List<NotificationResponse> notifications;
	public Boolean hosting;
	public String manual_id;
	public Boolean trial;
	public Boolean developer;
	public Boolean shipping;

	public SdkConfigResponse shipping_config;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		// The edition is prefixed by the cloud flag, so edition X gives edition=cloud X when cloud
		// is true, edition=X when false and edition=nullX when null. Lease is read as epoch
		// milliseconds for the Date. Fields from config onward appear only when non-null, except
		// shipping, which always prints.
		str.append("LicenseResponse@").append(HashCodeUtils.toHexStringForObject(this))
				.append(" uuid=").append(uid).append(" active=")
				.append(active).append(" edition=")
				.append(cloud == null ? "null" : cloud ? "cloud " : "")
				.append(edition)
				.append(" @").append(lease == null ? "null" : new Date(lease))
				.append(" trial=").append(trial)
				.append(" developer=").append(developer)
				.append(" session_id=").append(session_id)
				.append(" next_ping=").append(next_ping)
				.append(config != null ? " config=" + config : "")
				.append(meta != null ? " meta=" + meta : "")
				.append(notifications != null ? " notifications=" + notifications : "")
				.append(hosting != null ? " hosting=" + hosting : "")
				.append(manual_id != null ? " manual_id=" + manual_id : "")
				.append(client_id != null ? " client_id=" + client_id : "")
				.append(" shipping=" + shipping)
				.append(shipping_config != null ? " shippingConfig="+shipping_config: "");
		return str.toString();
	}

	/**
	 * Only active, edition, cloud and lease must be non-null for the reply to count as valid, and
	 * every other field may be missing.
	 */
	public boolean isValid() {
		if (active == null || edition == null || cloud == null || lease == null) {
			return false;
		}
		return true;
	}
}
