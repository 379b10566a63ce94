// Stands in for the agent's notification service, which shows notifications on its pages.
package com.valbevan.fusionreactor.notifications;

public interface INotificationService {
    void registerNotification(DefaultNotification notification);

    void deregisterNotification(DefaultNotification notification);
}
