/*
 * Builds the outgoing JSON license request and parses the JSON reply, using eight data providers
 * and a JSON serializer injected as mandatory OSGi references. At activation the eight provider
 * fields are copied, in a fixed order, into one list. createRequest puts the uid, license key,
 * session id and optional manual id first, then one entry per provider, and hands the map to the
 * serializer. The same list feeds the info text that names each provider and its class.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLMessageFactory;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.IEnvDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.IFusionReactorDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.IJavaDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.IMachineDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.INetworkDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.IOSDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.IPropertiesDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.dataprovider.IServerDataProvider;
import com.valbevan.fusionreactor.plugin.odl.internal.response.LicenseResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IODLMessageFactory.class, IODLInfo.class})
public class ODLMessageFactory implements IODLMessageFactory, IODLInfo {

	// Each MANDATORY_UNARY reference needs one bound service before the component activates; the
	// bind and unbind methods below set and clear these fields.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IEnvDataProvider env;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IFusionReactorDataProvider fr;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IJavaDataProvider java;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IMachineDataProvider md;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected INetworkDataProvider net;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IOSDataProvider os;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IPropertiesDataProvider props;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IServerDataProvider server;

	// Filled by activate from the provider fields; rebinding a field later leaves this list
	// unchanged, so requests and the info map keep using the providers present at activation.
	protected final List<IDataProvider> dataProviders = new ArrayList<>();

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IJsonSerializer jsonSerializer;

	// This order is the order of the provider entries in the request JSON and in the info text.
	protected List<IDataProvider> getAll() {
		return Arrays.asList(env, fr, java, md, net, os, props, server);
	}

	@Activate
	protected void activate(ComponentContext context) {
		// Mandatory references are bound before activate runs, so the provider fields are set when
		// they are copied here.
		dataProviders.addAll(getAll());
	}

	// Builds the request from the ids plus each data provider's data, keyed by the provider's name
	protected Map<String, Object> createRequestMap(String fruid, String licenseKey, String sessionId, String manualId) throws SerializationException {
		// Insertion order is kept, so the JSON starts with uid, license_key and session_id, then
		// manual_id if present, then the providers in list order.
		final Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("uid", fruid);
		request.put("license_key", licenseKey);
		request.put("session_id", sessionId);
		// A null manual id leaves the key out entirely, while null uid, license key or session
		// values are still put.
		if (manualId != null)
			request.put("manual_id", manualId);

		for (IDataProvider dataProvider : dataProviders) {
			Map<String, Object> map = dataProvider.getData();
			// Each provider's map is nested under its name; if two names are equal, or a name
			// matches an id key, the later put replaces the value but the key keeps its first
			// position.
			request.put(dataProvider.getName(), map);
		}

		return request;
	}

	@Override
	public String createRequest(String fruid, String licenseKey, String sessionId, String manualId) throws SerializationException {
		final Map<String, Object> request = createRequestMap(fruid, licenseKey, sessionId, manualId);
		return jsonSerializer.serialize(request);
	}

	@Override
	public LicenseResponse parseResponse(String response) throws SerializationException {
		// The serializer is asked for a LicenseResponse built from JSON text, and its result is
		// cast to that type.
		return (LicenseResponse) jsonSerializer.deserialize(response, IJsonSerializer.Type.Json, LicenseResponse.class);
	}

	@Override
	public String serialize(Object object) throws SerializationException {
		return jsonSerializer.serialize(object);
	}

	@Override
	public String getTitle() {
		return "MessageFactory";
	}

	@Override
	public Map<String, Object> getInfo() {
		Map<String, Object> map = new TreeMap<>();
		// One entry per provider as its name, " = ", its class name and a </br> tag, so an HTML
		// view shows one provider per line; with no providers the value is an empty string.
		StringBuilder str = new StringBuilder();
		for (IDataProvider provider : dataProviders) {
			str.append(provider.getName())
				.append(" = ")
				.append(provider.getClass()
					.getName());
			str.append("</br>");
		}
		map.put("Data Providers", str.toString());
		return map;
	}

	protected void bindEnv(IEnvDataProvider env) {
		this.env = env;
	}

	// Clears the field only when the leaving service is the one held, so a late unbind of an older
	// service does not drop a newer one; each unbind below follows the same rule.
	protected void unbindEnv(IEnvDataProvider provider) {
		if (this.env == provider) {
			this.env = null;
		}
	}

	protected void bindFr(IFusionReactorDataProvider fr) {
		this.fr = fr;
	}

	protected void unbindFr(IFusionReactorDataProvider provider) {
		if (this.fr == provider) {
			this.fr = null;
		}
	}

	protected void bindJava(IJavaDataProvider java) {
		this.java = java;
	}

	protected void unbindJava(IJavaDataProvider provider) {
		if (this.java == provider) {
			this.java = null;
		}
	}

	protected void bindMd(IMachineDataProvider md) {
		this.md = md;
	}

	protected void unbindMd(IMachineDataProvider provider) {
		if (this.md == provider) {
			this.md = null;
		}
	}

	protected void bindNet(INetworkDataProvider net) {
		this.net = net;
	}

	protected void unbindNet(INetworkDataProvider provider) {
		if (this.net == provider) {
			this.net = null;
		}
	}

	protected void bindOs(IOSDataProvider os) {
		this.os = os;
	}

	protected void unbindOs(IOSDataProvider provider) {
		if (this.os == provider) {
			this.os = null;
		}
	}

	protected void bindProps(IPropertiesDataProvider props) {
		this.props = props;
	}

	protected void unbindProps(IPropertiesDataProvider provider) {
		if (this.props == provider) {
			this.props = null;
		}
	}

	protected void bindServer(IServerDataProvider server) {
		this.server = server;
	}

	protected void unbindServer(IServerDataProvider provider) {
		if (this.server == provider) {
			this.server = null;
		}
	}

	protected void bindJsonSerializer(IJsonSerializer jsonSerializer) {
		this.jsonSerializer = jsonSerializer;
	}

	// The serializer field is read on every call, unlike the providers, so a newly bound
	// serializer takes effect at once.
	protected void unbindJsonSerializer(IJsonSerializer serializer) {
		if (this.jsonSerializer == serializer) {
			this.jsonSerializer = null;
		}
	}
}
