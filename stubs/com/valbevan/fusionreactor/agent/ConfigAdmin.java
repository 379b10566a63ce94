// Stands in for the OSGi ConfigurationAdmin of the agent's framework: each PID's properties, value types
// kept, in <instance_location>/cmconfig/<pid>.config, written and read by Felix's ConfigurationHandler.
package com.valbevan.fusionreactor.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;

import org.apache.felix.cm.file.ConfigurationHandler;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class ConfigAdmin implements ConfigurationAdmin {
    private final File dir;

    public ConfigAdmin(File instanceLocation) {
        this.dir = new File(instanceLocation, "cmconfig");
    }

    @Override
    public Configuration getConfiguration(String pid, String location) throws IOException {
        // The location argument is ignored here, whereas ConfigurationAdmin binds the
        // configuration to that location.
        return new Config(pid);
    }

    @Override
    public Configuration getConfiguration(String pid) throws IOException {
        return new Config(pid);
    }

    @Override
    public Configuration createFactoryConfiguration(String factoryPid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration createFactoryConfiguration(String factoryPid, String location) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration[] listConfigurations(String filter) {
        throw new UnsupportedOperationException();
    }

    private class Config implements Configuration {
        private final String pid;
        private final File file;
        private Dictionary properties;

        /** Reads the stored properties; a file that cannot be read throws here, as the agent's does. */
        Config(String pid) throws IOException {
            this.pid = pid;
            this.file = new File(dir, pid + ".config");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties = ConfigurationHandler.read(in);
                }
            }
        }

        @Override
        public String getPid() {
            return pid;
        }

        @Override
        public Dictionary getProperties() {
            return properties;
        }

        @Override
        public void update(Dictionary properties) throws IOException {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // The properties are written exactly as given; ConfigurationAdmin would also set
                // service.pid and pass the update to the matching ManagedService, which this stub
                // never notifies.
                ConfigurationHandler.write(out, properties);
            }
            this.properties = properties;
        }

        @Override
        public void delete() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getFactoryPid() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void update() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setBundleLocation(String location) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getBundleLocation() {
            throw new UnsupportedOperationException();
        }
    }
}
