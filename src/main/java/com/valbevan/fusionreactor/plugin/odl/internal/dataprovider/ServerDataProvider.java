package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * This class collects and returns FusionReactor server details.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ IServerDataProvider.class, IDataProvider.class })
@Property(name = "data_provider_name", value = "server")
public class ServerDataProvider implements IServerDataProvider {

	public ServerDataProvider() {
	}

	/**
	 * Gets the name of provider
	 *
	 * @return the provider name
	 */
	public String getName() {
		// Same value as the data_provider_name property on the class; keep the two matching.
		return "server";
	}

	/**
	 * Gets the data for this provider
	 *
	 * @return an object containing the provider information for the provider
	 */
	public Map<String, Object> getData() {
		// The map's content is whatever serverToJson builds for the current server. This class
		// adds nothing to it.
		return serverLookup.serverToJson(serverLookup.getServer());
	}

	/** The server lookup service */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IServerLookup serverLookup;

	/**
	 * Bind the server lookup service.
	 *
	 * @param serverLookup
	 *          the server lookup service
	 */
	protected void bindServerLookup(IServerLookup serverLookup) {
		this.serverLookup = serverLookup;
	}

	/**
	 * Unbind the server lookup service.
	 *
	 * @param lookup
	 *          the server lookup service
	 */
	protected void unbindServerLookup(IServerLookup lookup) {
		// Clears only when the departing service is the one held, so a replacement bound first is
		// not lost.
		if (serverLookup == lookup) {
			serverLookup = null;
		}
	}

}
