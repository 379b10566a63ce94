// Stands in for the agent's reactor.conf interface as its logging and configuration code reads it.
package com.valbevan.fusionreactor.config.osgi;

import java.util.Properties;

public interface IConfiguration {
    /** @return the value, or null when the key is not set */
    String getStringValue(String key);

    String getStringValue(String key, String defaultValue);

    boolean getBooleanValue(String key);

    boolean getBooleanValue(String key, boolean defaultValue);

    int getIntValue(String key);

    int getIntValue(String key, int defaultValue);

    /** Sets the time stamp the agent puts in the names of a new log set. */
    void setTimeStamp(String timeStamp);

    /** @return a copy of all the values */
    Properties getAsProperties();
}
