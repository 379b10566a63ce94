/*
 * Supplies the "fusionreactor" section of the license request: the agent version from the bound
 * IVersion and the instance name read from the configuration key "name". Both references are
 * mandatory and unary, so the declarative services runtime activates the component only once both
 * bind methods have run. The unbind methods clear a field only when the departing service is the
 * one currently held.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Data provider for the agent itself; its version and the name of its instance.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IFusionReactorDataProvider.class, IDataProvider.class })
@Property(name = "data_provider_name", value = "fusionreactor")
public class FusionReactorDataProvider implements IFusionReactorDataProvider {

    // Mandatory, and getData uses it with no null check, so it must be bound whenever getData is
    // called.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IVersion iVersion;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration reactorConf;

    @Override
    public String getName() {
        // Matches the data_provider_name property, and the request is keyed by it: ODLJobsTest
        // reads this map as request.get("fusionreactor").
        return "fusionreactor";
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("version", iVersion.getVersion());
        // When "name" is not configured, the default null is stored, so the key is present with a
        // null value.
        data.put("instance", reactorConf.getStringValueOrDefault("name", null));
        return data;
    }

    protected void bindIVersion(IVersion iVersion) {
        this.iVersion = iVersion;
    }

    protected void unbindIVersion(IVersion version) {
        // Compares by identity, so an unbind that arrives after a newer service has been bound
        // leaves the newer service in place.
        if (this.iVersion == version) {
            this.iVersion = null;
        }
    }

    protected void bindReactorConf(IConfiguration reactorConf) {
        this.reactorConf = reactorConf;
    }

    protected void unbindReactorConf(IConfiguration configuration) {
        if (reactorConf == configuration) {
            this.reactorConf = null;
        }
    }

}
