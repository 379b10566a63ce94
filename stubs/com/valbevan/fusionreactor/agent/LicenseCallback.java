// Stands in for the agent's listener for license changes: prints each change it is told of.
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;

import java.io.PrintStream;

public class LicenseCallback implements IFrameworkLicenseCallback {
    private final PrintStream out;

    public LicenseCallback(PrintStream out) {
        this.out = out;
    }

    @Override
    public void licenseChanged(License oldLicense, License newLicense) {
        out.println("license changed: " + oldLicense + " > " + newLicense);
    }
}
