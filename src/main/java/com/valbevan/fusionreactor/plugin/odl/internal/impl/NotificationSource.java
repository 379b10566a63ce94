package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.notifications.INotificationSource;

/**
 * This is the notification source relating to the OD License Service.
 * It defines the service string name, along with the display name
 */
public class NotificationSource implements INotificationSource {

	@Override
	public String getID() {
		// Fixed service key; getName below gives the matching display label.
		return "licenseService";
	}

	@Override
	public String getName() {
		return "License Service";
	}

}
