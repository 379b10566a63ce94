package com.valbevan.fusionreactor.plugin.odl.internal.api;

import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.plugin.odl.internal.response.LicenseResponse;

/**
 * Writes the license request as JSON and reads the license server's response.
 */
public interface IODLMessageFactory {
    /**
     * sessionId and manualId may be null; the request still has one section per data provider.
     */
    String createRequest(String fruid, String licenseKey, String sessionId, String manualId) throws SerializationException;

    LicenseResponse parseResponse(String response) throws SerializationException;

    String serialize(Object object) throws SerializationException;
}
