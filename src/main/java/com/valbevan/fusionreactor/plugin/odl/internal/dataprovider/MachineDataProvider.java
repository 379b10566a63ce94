/*
 * Supplies the "machine" section of the license request from the running JVM: the processor count
 * from Runtime and the total physical memory from the platform OperatingSystemMXBean. It holds no
 * references or fields, so each getData call reads fresh values.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Data provider for the machine as the JVM sees it; its processor count and physical memory.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IMachineDataProvider.class, IDataProvider.class })
@Property(name = "data_provider_name", value = "machine")
public class MachineDataProvider implements IMachineDataProvider {

    @Override
    public String getName() {
        return "machine";
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<String, Object>();
        // The processor count can change during the JVM's life, so it is read on every call. The
        // memory line below casts the platform bean to the com.sun.management interface.
        data.put("processors", Runtime.getRuntime().availableProcessors());
        // Bytes.
        data.put("memory", ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize());
        return data;
    }
}
