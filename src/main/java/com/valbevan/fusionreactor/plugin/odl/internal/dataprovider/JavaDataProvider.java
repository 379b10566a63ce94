/*
 * Publishes JVM details under the name java. Every system property whose key starts with java. is
 * included, re-keyed with underscores and length-capped. The JVM input arguments are included
 * minus those the skip pattern matches in full, followed by the JVM start time. The skip pattern
 * is compiled on activation from a system property and falls back to the default when it does not
 * compile.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * Data provider for java; Holds key value mappings of the jvm and the propertis of itself. This also includes the
 * arguments that the jvm was started with.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IJavaDataProvider.class, IDataProvider.class })
@Property(name = "data_provider_name", value = "java")
public class JavaDataProvider implements IJavaDataProvider {

    // Read once when the class loads from fr.odl.java.max.length; the property value must parse as
    // an int.
    private static final int MAX_LENGTH = Integer.parseInt(System.getProperty("fr.odl.java.max.length", "1024"));

    public static final String DEFAULT_REGEX_SKIP_MATCHES = "(?i).*pwd.*|.*pass.*|.*=https?://.*@.*";
    // Null before activation, in which case no argument is skipped.
    private Pattern patternSkipJavaArg;

    @Activate
    protected void activate(ComponentContext context) {
        try {
            // The override comes from frlicenseservice.logJavaArgs.skipMatches, not from an fr.odl
            // property like the cap.
            String regex = System.getProperty("frlicenseservice.logJavaArgs.skipMatches", DEFAULT_REGEX_SKIP_MATCHES);
            patternSkipJavaArg = Pattern.compile(regex);
        } catch (Exception e) {
            patternSkipJavaArg = Pattern.compile(DEFAULT_REGEX_SKIP_MATCHES);
        }
    }

    @Override
    public String getName() {
        return "java";
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> map = new HashMap<String, Object>();
        // properties
        {
            Properties props = System.getProperties();
            Set<String> keys = props.stringPropertyNames();
            for (String key : keys) {
                String value = props.getProperty(key);
                if (key.startsWith("java.")) {
                    // Dots become underscores, so java.version is stored as java_version.
                    String k = key.replace('.', '_');
                    // Trim down
                    if (value.length() > MAX_LENGTH) {
                        map.put(k, value.substring(0, MAX_LENGTH) + "...");
                        continue;
                    }
                    map.put(k, value);
                }
            }
        }
        // JVM arguments
        try {
            List<String> args = new ArrayList<String>();
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            // Arguments keep their launch order; any failure in this block leaves out the args
            // entry, but the properties and start time are still returned.
            for (String arg : runtimeMXBean.getInputArguments()) {
                if (patternSkipJavaArg != null) {
                    if (patternSkipJavaArg.matcher(arg).matches()) {
                        continue;
                    }
                }
                args.add(arg);
            }
            map.put("args", args);
        } catch (Throwable t) {
        }
        // JVM start-timestamp
        // Milliseconds since the epoch.
        map.put("java_start_ts", ManagementFactory.getRuntimeMXBean().getStartTime());
        return map;
    }
}
