package com.valbevan.fusionreactor.plugin.api;

import com.valbevan.fusionreactor.notifications.DefaultNotification;

import java.util.List;

/**
 * <h2>Interface for querying for Notifications</h2>
 *
 */
public interface IODLNotifications {
    /**
     * @return returns the last notification that was received by the agent.
     */
    List<DefaultNotification> getLastNotifications();

    /**
     * Used to mark a Notifications as read.
     *
     * @param notificationid A Notification that was presented to the user and displayed and they are ready for it to not be shown again.
     * @return returns a message if there was a failure, it also returns an empty or null value on success.
     */
    String markAsRead(String notificationid);
}
