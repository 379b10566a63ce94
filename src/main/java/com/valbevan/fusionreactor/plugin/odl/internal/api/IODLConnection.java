package com.valbevan.fusionreactor.plugin.odl.internal.api;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.plugin.api.LicenseException;
import com.valbevan.fusionreactor.plugin.odl.internal.response.LicenseResponse;

import java.io.IOException;

/**
 * Sends the license request for a key to the license server.
 */
public interface IODLConnection {
    /**
     * After a Retry-After reply, sends fail with LicenseEmbargoException without contacting the
     * server until the embargo ends.
     */
    LicenseResponse send(String fruid, String licenseKey) throws SerializationException, IOException, LicenseException, HttpException;
}
