// Stands in for the agent's configuration, reactor.conf: a properties file at
// <home>/instance/<name>/conf/reactor.conf, read through both of the agent's configuration interfaces.
package com.valbevan.fusionreactor.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ReactorConfiguration implements com.valbevan.fusionreactor.config.osgi.IConfiguration,
        com.valbevan.fusionreactor.osgi.configuration.IConfiguration {
    private final File file;
    private final Properties values = new Properties();
    private volatile String timeStamp = "";

    /** Reads <instanceLocation>/conf/reactor.conf, writing the first one from the defaults when it is missing. */
    public ReactorConfiguration(File instanceLocation) throws IOException {
        file = new File(instanceLocation, "conf/reactor.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            }
        } else {
            try (InputStream in = getClass().getResourceAsStream("reactor-defaults.properties")) {
                values.load(in);
            }
            values.setProperty("name", instanceLocation.getName());
            values.setProperty("instance_location", instanceLocation.getAbsolutePath());
            values.setProperty("logpath", new File(instanceLocation, "log").getAbsolutePath());
            // the agent's instance id, made once
            values.setProperty("fruid", UUID.randomUUID().toString());
            if (!save()) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    private synchronized boolean save() {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, "reactor.conf");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getStringValue(String key) {
        return values.getProperty(key);
    }

    @Override
    public String getStringValue(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    @Override
    public String getStringValueOrDefault(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    @Override
    public boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    @Override
    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    @Override
    public boolean getBooleanValueOrDefault(String key, boolean defaultValue) {
        return getBooleanValue(key, defaultValue);
    }

    @Override
    public int getIntValue(String key) {
        return getIntValue(key, 0);
    }

    @Override
    public int getIntValue(String key, int defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    @Override
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public Properties getAsProperties() {
        Properties copy = new Properties();
        copy.putAll(values);
        return copy;
    }

    @Override
    public synchronized boolean setValue(String key, String value) {
        values.setProperty(key, value);
        return save();
    }

    @Override
    public synchronized boolean applyChanges(Map<String, String> changes) {
        for (Map.Entry<String, String> change : changes.entrySet()) {
            if ("__DELETE__".equals(change.getValue())) {
                values.remove(change.getKey());
            } else {
                values.setProperty(change.getKey(), change.getValue());
            }
        }
        return save();
    }
}
