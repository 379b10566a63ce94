/*
 * Describes the host network under the name network. It reports the local host name and address,
 * and each interface that is up and not loopback, point-to-point or virtual, with its MAC and
 * addresses. A top-level mac comes from an interface whose address or address name matches the
 * host name. A hostname value in the injected configuration replaces the looked-up name, which
 * also changes which interface supplies that mac. Lookup failures are recorded as exception
 * strings in the map instead of being thrown.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IDataProvider;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Data provider for the network environment; This will add any network interfaces that are not loop-back and are not
 * virtual to a map of maps. It will return hostname and mac address and interface name and it's ip address.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { INetworkDataProvider.class, IDataProvider.class })
@Property(name = "data_provider_name", value = "network")
public class NetworkDataProvider implements INetworkDataProvider {

    // Mandatory reference set through bindReactorConf; getData reads it without a null check, so
    // it must be bound before data is requested.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration reactorConf;

    public NetworkDataProvider() {
    }

    @Override
    public String getName() {
        return "network";
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<String, Object>();

        // hostname per default is passed back (can be overwritten by the configured "hostname")
        String hostname = null;
        // If the local host lookup fails, hostname stays null unless one is configured, and then
        // no top-level mac is found.
        try {
            InetAddress local = InetAddress.getLocalHost();
            hostname = local.getHostName();
            data.put("hostname", hostname);
            data.put("address", local.getHostAddress());
        } catch (Throwable t) {
            data.put("localhost_exception", t.toString());
        }

        // A configured value replaces the returned hostname and is also the name used for MAC
        // matching below.
        String configuredHostname = reactorConf.getStringValueOrDefault("hostname", null);
        if (configuredHostname != null) {
            data.put("hostname", configuredHostname);
            hostname = configuredHostname;
        }

        // iterate through local interfaces
        String macAddress = null;
        List<Map<String, Object>> interface_list = new ArrayList<Map<String, Object>>();
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface nwif = e.nextElement();
                // Loopback, point-to-point, virtual and down interfaces are left out of the
                // interfaces list entirely.
                if (nwif.isLoopback() || nwif.isPointToPoint() || nwif.isVirtual()) {
                    continue;
                }
                if (!nwif.isUp()) {
                    continue;
                }
                Map<String, Object> networkInterfaceEntry = new HashMap<String, Object>();
                networkInterfaceEntry.put("name", nwif.getName());
                // getHardwareAddress can return null, and macToHex then stores a null mac.
                networkInterfaceEntry.put("mac", macToHex(nwif.getHardwareAddress()));
                List<Map<String, Object>> addresses = new ArrayList<Map<String, Object>>();
                for (InterfaceAddress ifAddress : nwif.getInterfaceAddresses()) {
                    InetAddress ipAddress = ifAddress.getAddress();
                    Map<String, Object> addressEntry = new HashMap<String, Object>();
                    // getHostName may perform a reverse name lookup for each address, which can be
                    // slow.
                    addressEntry.put("hostname", ipAddress.getHostName());
                    addressEntry.put("address", ipAddress.getHostAddress());
                    addresses.add(addressEntry);
                    // the host name may be a name or an address
                    if (hostname != null && (hostname.equals(ipAddress.getHostAddress())
                            || hostname.equalsIgnoreCase(ipAddress.getHostName()))) {
                        // The host name is compared with the textual address exactly and with the
                        // address name ignoring case; if several interfaces match, the last one
                        // wins.
                        macAddress = macToHex(nwif.getHardwareAddress());
                    }
                }
                networkInterfaceEntry.put("addresses", addresses);
                interface_list.add(networkInterfaceEntry);
            }
        } catch (Throwable t) {
            // An exception part-way keeps the interfaces collected so far, because interface_list
            // is added to the map after the try.
            data.put("networkif_exception", t.toString());
        }
        data.put("interfaces", interface_list);
        // The mac key is omitted when no interface matched the host name.
        if (macAddress != null) {
            data.put("mac", macAddress);
        }
        return data;
    }

    // Formats each byte as two uppercase hex digits joined by dashes, e.g. {0x00, 0x1A, 0xFF}
    // gives 00-1A-FF; null gives null and an empty array gives an empty string.
    public static String macToHex(byte[] mac) {
        if (mac == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++)
            sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));

        return sb.toString();
    }

    protected void bindReactorConf(IConfiguration reactorConf) {
        this.reactorConf = reactorConf;
    }

    // Clears the field only when the departing service is the one held, so a replacement already
    // bound is kept.
    protected void unbindReactorConf(IConfiguration configuration) {
        if (reactorConf == configuration) {
            this.reactorConf = null;
        }
    }

}
