package com.valbevan.fusionreactor.plugin.odl.internal.api;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.plugin.odl.internal.response.NotificationResponse;

import java.util.List;

/**
 * Turns the license server's notifications, and the plug-in's own problems, into the agent's
 * notifications.
 */
public interface IODLNofificationHandler {
    /**
     * The list holds the license server's notifications from one response.
     */
    void update(List<NotificationResponse> notifications);

    List<DefaultNotification> getLastNotifications();

    void raiseConnectionIssueNotification(long lease);

    void clearConnectionIssueNotification();

    /**
     * Raised when the key could not be persisted, e.g. when setLicenseKey returned false.
     */
    void raiseCannotPersistLicenseNotification();

    void clearCannotPersistLicenseNotification();
}
