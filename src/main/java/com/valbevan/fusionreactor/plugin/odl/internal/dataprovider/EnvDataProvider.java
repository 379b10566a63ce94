/*
 * Publishes the process environment variables as a flat map under the provider name env.
 * Activation compiles a key-skip pattern from a system property, falling back to the built-in
 * default when that pattern does not compile. Each getData call then walks System.getenv, drops
 * every key the pattern matches in full, and caps long values at a configurable length with a
 * trailing ellipsis.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * Data provider for the runtime environment; this is a key value mapping of the name and value of the env properties of
 * of the java environment.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IEnvDataProvider.class, IDataProvider.class })
@Property(name = "data_provider_name", value = "env")
public class EnvDataProvider implements IEnvDataProvider {

    // Read once when the class loads from fr.odl.env.max.length; the property value must parse as
    // an int.
    private static final int MAX_LENGTH = Integer.parseInt(System.getProperty("fr.odl.env.max.length", "1024"));
    // A key is skipped only if it matches one of the alternatives in full; the leading (?i) makes
    // the match ignore case.
    private static final String DEFAULT_REGEX_SKIP_MATCHES = "(?i).*sudo.*|.*pass.*";
    protected Pattern regex;

    @Activate
    protected void activate(ComponentContext context) {
        // An invalid pattern in fr.odl.env.regex makes compile throw, so the default is used
        // instead; regex stays null until activation, and then nothing is filtered.
        try {
            String regexString = System.getProperty("fr.odl.env.regex", DEFAULT_REGEX_SKIP_MATCHES);
            regex = Pattern.compile(regexString);
        } catch (Exception e) {
            regex = Pattern.compile(DEFAULT_REGEX_SKIP_MATCHES);
        }
    }

    @Override
    public String getName() {
        return "env";
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> rtn = new HashMap<String, Object>();
        // A SecurityException while reading the environment ends collection and returns whatever
        // was gathered so far, possibly an empty map.
        try {
            Map<String, String> env = System.getenv();
            for (String key : env.keySet()) {
                boolean filter = false;
                if (regex != null) {
                    // matches() needs the whole key to fit the pattern, so with the default
                    // SUDO_USER is skipped while PATH is kept.
                    if (regex.matcher(key).matches()) {
                        filter = true;
                    }
                }
                if (!filter) {
                    String value = env.get(key);
                    if (value != null) {
                        // Trim down
                        if (value.length() > MAX_LENGTH) {
                            // With MAX_LENGTH 1024, a 2000-character value becomes its first 1024
                            // characters plus "...", 1027 in all; continue prevents the untrimmed
                            // put below from overwriting it.
                            rtn.put(key, value.substring(0, MAX_LENGTH) + "...");
                            continue;
                        }
                    }
                    // Reached for values within the limit; a null value is stored as null.
                    rtn.put(key, value);
                }
            }
        } catch (SecurityException e) {

        }
        return rtn;
    }
}
