/*
 * Declares read and write pairs for the license state, license type, cloud flag, shipping flag and
 * the manual activation's message and version numbers. isFreshInstall and getManualActivationId
 * have no setter, so their values come from the implementation alone.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.api;

import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.capi.license.LicenseType;

/**
 * The license state and the manual activation, kept across restarts.
 */
public interface IODLConfig {
    LicenseState getState();

    void setState(LicenseState newState);

    LicenseType getType();

    void setType(LicenseType newType);

    boolean isCloud();

    void setCloud(boolean isCloud);

    boolean isShippingEnabled();

    void setShippingEnabled(boolean enabled);

    boolean isFreshInstall();

    boolean isManualActivation();

    void setManualActivated(boolean manual);

    String getManualActivationMessage();

    void setManualActivationMessage(String activationMessage);

    /**
     * A pasted activation response must carry this same id: ODLJobsTest shows that a response
     * naming another manual_id is refused.
     */
    String getManualActivationId();

    Integer getManualActivationVersionMajor();

    void setManualActivationVersionMajor(Integer majorVersion);

    Integer getManualActivationVersionMinor();

    void setManualActivationVersionMinor(Integer minorVersion);
}
