/*
 * Holds two on/off flags, config and usage, which update sets from a collection response and which
 * are read back by name or together as an info map; a null response or a null field leaves the
 * matching flag false.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.osgi.configuration.IUsageData;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLDataCollection;
import com.valbevan.fusionreactor.plugin.odl.internal.response.CollectionResponse;

import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IODLDataCollection.class, IUsageData.class, IODLInfo.class})
public class ODLDataCollection implements IODLDataCollection, IUsageData, IODLInfo {

	private boolean config = false;
	private boolean usage = false;

	@Override
	public void update(CollectionResponse collection) {
		if (collection == null) {
			this.config = false;
			this.usage = false;
		} else {
			if (collection.config != null) {
				this.config = collection.config;
			} else {
				this.config = false;
			}
			if (collection.usage != null) {
				this.usage = collection.usage;
			} else {
				this.usage = false;
			}
		}

	}

	// Only the exact, case-sensitive names "usage" and "config" are recognised; null or any other
	// name, such as "Usage", gives false.
	public boolean isEnabled(String type) {
		if (type == null) {
			return false;
		}
		if (type.equals("usage")) {
			return this.usage;
		}
		if (type.equals("config")) {
			return this.config;
		}
		return false;
	}

	@Override
	public String getTitle() {
		return "Data Collection";
	}

	@Override
	public Map<String, Object> getInfo() {
		// A TreeMap sorts the keys, so config always comes before usage.
		Map<String, Object> map = new TreeMap<>();
		map.put("config", this.config);
		map.put("usage", this.usage);
		return map;
	}
}
