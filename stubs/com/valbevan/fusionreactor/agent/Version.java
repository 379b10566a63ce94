// Stands in for the agent's version service: a major.minor.patch string that its creator hands it.
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.api.IVersion;

public class Version implements IVersion {
    private final String version;
    private final int major;
    private final int minor;

    public Version(String version) {
        String[] parts = version.split("\\.");
        this.version = version;
        this.major = Integer.parseInt(parts[0]);
        this.minor = Integer.parseInt(parts[1]);
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
