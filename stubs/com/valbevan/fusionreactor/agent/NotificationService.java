// Stands in for the agent's notification service: holds what is registered until it is deregistered.
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationService implements INotificationService {
    private final List<DefaultNotification> notifications = new CopyOnWriteArrayList<>();

    @Override
    public void registerNotification(DefaultNotification notification) {
        notifications.add(notification);
    }

    @Override
    public void deregisterNotification(DefaultNotification notification) {
        notifications.remove(notification);
    }

    /** What the agent's pages would show now. */
    public List<DefaultNotification> getNotifications() {
        return notifications;
    }
}
