/*
 * Reports operating-system facts under the name os: name, version and architecture from system
 * properties, plus the default locale's language and country, the time-zone id and the current
 * time. It also reports the system boot time, derived from the optional Sigar service's uptime and
 * cached in startTime. Activation tries to fill that cache and getData reuses it. Without Sigar
 * the start timestamp is reported as -1.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.plugin.api.ODLLog;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.hyperic.sigar.Sigar;
import org.osgi.service.component.ComponentContext;

/**
 * Data provider for the OS environment; This includes OS name, version, architecture language and local and timezone.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IOSDataProvider.class, IDataProvider.class })
@Property(name = "data_provider_name", value = "os")
public class OSDataProvider implements IOSDataProvider {

    // -1 means not yet computed; 0 means the uptime lookup failed, and that result is cached so
    // the lookup is not retried.
    private long startTime = -1;

    // Optional and dynamic, so it can be bound or unbound at any time, hence volatile; while it is
    // null, start_ts is -1.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile Sigar sigar;

    // Mandatory because getSystemStartTime logs through it; every call made while Sigar is absent
    // logs a SEVERE message.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ODLLog log;

    @Activate
    protected void activate(ComponentContext context) {
        try {
            // If Sigar is not bound yet, this logs and leaves startTime at -1, so a later getData
            // computes the value once Sigar arrives.
            startTime = getSystemStartTime(sigar);
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Failed to get SystemStartTime", t);
        }
    }

    @Override
    public String getName() {
        return "os";
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> osMap = new HashMap<String, Object>();
        osMap.put("name", System.getProperty("os.name"));
        osMap.put("version", System.getProperty("os.version"));
        osMap.put("arch", System.getProperty("os.arch"));
        osMap.put("lang", Locale.getDefault().getLanguage());
        osMap.put("locale", Locale.getDefault().getCountry());
        osMap.put("timezone", TimeZone.getDefault().getID());
        // Returns the cached boot time, or computes it on the first call that has Sigar available.
        osMap.put("start_ts", getSystemStartTime(sigar));
        osMap.put("time", System.currentTimeMillis());
        return osMap;
    }

    private long getSystemStartTime(Sigar sigar) {
        if (sigar == null) {
            log.log(Level.SEVERE, "Sigar is null");
            return -1;
        }
        if (startTime == -1) {
            try {
                double uptimeSeconds = sigar.getUptime().getUptime();
                // The cast truncates the seconds before scaling, e.g. 3600.7 s gives 3600000 ms,
                // and the start time is the current time minus that delta.
                long upTimeDelta = (long) uptimeSeconds * 1000;
                startTime = System.currentTimeMillis() - upTimeDelta;
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Failed to get getUptime", t);
                // 0 marks the failure and, since it is not -1, stops later retries.
                startTime = 0;
            }
        }
        return startTime;
    }

    protected void bindSigar(Sigar sigar) {
        this.sigar = sigar;
    }

    protected void unbindSigar(Sigar sigar) {
        // Clears the field only when the departing service is the one held.
        if (this.sigar == sigar) {
            this.sigar = null;
        }
    }

    protected void bindLog(ODLLog log) {
        this.log = log;
    }

    protected void unbindLog(ODLLog log) {
        if (this.log == log) {
            this.log = null;
        }
    }

}
