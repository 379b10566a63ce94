/*
 * Holds an id and an error string and prints both, with an identifier from HashCodeUtils, for
 * logs.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.response;

import com.valbevan.fusionreactor.plugin.odl.internal.impl.HashCodeUtils;

public class NotificationReadResponse {
	public String id;
	public String error;
	
	@Override
	public String toString() {
		return "NotificationReadResponse@" + HashCodeUtils.toHexStringForObject(this) + " id=" + id + " error=" + error;
	}
}
