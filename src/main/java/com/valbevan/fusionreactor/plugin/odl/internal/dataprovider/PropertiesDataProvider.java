/*
 * Publishes system properties under the name properties, leaving out every key that starts with
 * java., which the java provider reports. Keys the skip pattern compiled on activation matches in
 * full are dropped. Values longer than a configurable cap are shortened with an ellipsis. A
 * SecurityException ends collection and returns what was gathered so far.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * Data provider for the runtime environment; this is a key value mapping of the name and value of the properties of
 * of the java environment.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IPropertiesDataProvider.class, IDataProvider.class })
@Property(name = "data_provider_name", value = "properties")
public class PropertiesDataProvider implements IPropertiesDataProvider {
    // Read once when the class loads from fr.odl.prop.max.length; the property value must parse as
    // an int.
    private static final int MAX_LENGTH = Integer.parseInt(System.getProperty("fr.odl.prop.max.length", "1024"));
    private static final String DEFAULT_REGEX_SKIP_MATCHES = "(?i).*sudo.*|.*pass.*";
    protected Pattern regex;

    @Activate
    protected void activate(ComponentContext context) {
        // An invalid pattern in fr.odl.prop.regex makes compile throw, so the default is used;
        // before activation regex is null and nothing is filtered.
        try {
            String regexString = System.getProperty("fr.odl.prop.regex", DEFAULT_REGEX_SKIP_MATCHES);
            regex = Pattern.compile(regexString);
        } catch (Exception e) {
            regex = Pattern.compile(DEFAULT_REGEX_SKIP_MATCHES);
        }
    }

    @Override
    public String getName() {
        return "properties";
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> rtn = new HashMap<String, Object>();
        try {
            Properties props = System.getProperties();
            Set<String> keys = props.stringPropertyNames();
            for (String key : keys) {
                // java. keys are excluded before the pattern check, so they never appear here
                // whatever the regex.
                if (key.startsWith("java.")) {
                    continue;
                }
                boolean filter = false;
                if (regex != null) {
                    // The key must fit the pattern in full, e.g. sudo.user is skipped by the
                    // default while user.dir is kept.
                    if (regex.matcher(key).matches()) {
                        filter = true;
                    }
                }
                if (!filter) {
                    // props.get returns only entries stored directly in this Properties object,
                    // and the cast assumes the stored value is a String.
                    String value = (String) props.get(key);
                    if (value != null) {
                        // Trim down
                        if (value.length() > MAX_LENGTH) {
                            // With the 1024 default, a longer value keeps 1024 characters plus
                            // "..."; continue skips the full-length put.
                            rtn.put(key, value.substring(0, MAX_LENGTH) + "...");
                            continue;
                        }
                    }
                    rtn.put(key, value);
                }
            }
        } catch (SecurityException e) {

        }
        return rtn;
    }
}
