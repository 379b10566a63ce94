/*
 * Declares a single send call that takes a notification id and two identifying strings and returns
 * a read response, throwing on I/O or HTTP failure.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.api;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.plugin.odl.internal.response.NotificationReadResponse;

import java.io.IOException;

public interface IODLNotificationConnection {

    NotificationReadResponse send(String notificationId, String fruid, String licenseKey) throws IOException, HttpException;
}
