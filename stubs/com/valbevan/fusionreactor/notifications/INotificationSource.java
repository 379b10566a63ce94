// Stands in for the agent's notion of where a notification comes from.
package com.valbevan.fusionreactor.notifications;

public interface INotificationSource {
    String getID();

    String getName();
}
