/*
 * Tests PropertiesDataProvider, EnvDataProvider and NetworkDataProvider without an agent, by
 * constructing each one and calling activate or bindReactorConf directly. The static block sets
 * both length limits to 5 and points name lookups at a file the test writes, before any provider
 * or lookup runs. Values longer than 5 characters are expected as their first 5 characters
 * followed by "...", and shorter values pass unchanged.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valbevan.fusionreactor.agent.ReactorConfiguration;

import java.io.File;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the env and properties providers leave out and cut short, with the lengths that they read once, and
 * the network provider's mac, with host names read from a hosts file of the test's own.
 */
class DataProviderRulesTest {
    /**
     * Relative to the working directory. The network test overwrites it with one line that maps a
     * local IPv4 address to odl-test-host.
     */
    private static final File HOSTS = new File("target/hosts");

    static {
        System.setProperty("fr.odl.env.max.length", "5");
        System.setProperty("fr.odl.prop.max.length", "5");
        System.setProperty("jdk.net.hosts.file", HOSTS.getAbsolutePath());
    }

    @Test
    void propertiesAreFilteredAndTruncated() {
        // A key containing "Password" must be left out of the data.
        System.setProperty("odl.test.Password", "hidden");
        System.setProperty("odl.test.long", "abcdefgh");
        System.setProperty("odl.test.short", "abc");
        PropertiesDataProvider provider = new PropertiesDataProvider();
        provider.activate(null);
        Map<String, Object> data = provider.getData();
        assertFalse(data.containsKey("odl.test.Password"));
        // "abcdefgh" has 8 characters, over the limit of 5, so it becomes "abcde..."; "abc" has 3
        // and stays as it is.
        assertEquals("abcde...", data.get("odl.test.long"));
        assertEquals("abc", data.get("odl.test.short"));
        // java.version is expected to be absent, so not every system property is reported.
        assertFalse(data.containsKey("java.version"));
    }

    @Test
    void environmentIsFilteredAndTruncated() {
        // Set before activate, so the activation sees it; the variable PATH is then left out of
        // the data.
        System.setProperty("fr.odl.env.regex", "PATH");
        EnvDataProvider provider = new EnvDataProvider();
        provider.activate(null);
        Map<String, Object> data = provider.getData();
        assertFalse(data.containsKey("PATH"));
        for (Map.Entry<String, String> variable : System.getenv().entrySet()) {
            if (!variable.getKey().equals("PATH")) {
                String value = variable.getValue();
                // Every other variable gets the same cut: a value longer than 5 characters becomes
                // its first 5 plus "...".
                assertEquals(value.length() > 5 ? value.substring(0, 5) + "..." : value, data.get(variable.getKey()));
            }
        }
    }

    @Test
    void macAddressesAreHex() {
        // Each byte becomes two uppercase hex digits, and the digits are joined by hyphens: 0x00,
        // 0x1A, 0xAB give 00-1A-AB.
        assertEquals("00-1A-AB", NetworkDataProvider.macToHex(new byte[] { 0x00, 0x1A, (byte) 0xAB }));
        assertNull(NetworkDataProvider.macToHex(null));
    }

    @Test
    void theMacIsThatOfTheInterfaceTheHostNameNames(@TempDir File instance) throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Takes the first interface that is up, not loopback, not point-to-point, not virtual,
            // and has a hardware address, then the first IPv4 address on it.
            if (nic.isUp() && !nic.isLoopback() && !nic.isPointToPoint() && !nic.isVirtual() && nic.getHardwareAddress() != null) {
                for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        Files.writeString(HOSTS.toPath(), address.getAddress().getHostAddress() + " odl-test-host\n");
                        ReactorConfiguration conf = new ReactorConfiguration(instance);
                        // The provider resolves this hostname through the hosts file, and the mac
                        // it reports must be the one of the interface owning that address.
                        conf.setValue("hostname", "odl-test-host");
                        NetworkDataProvider provider = new NetworkDataProvider();
                        provider.bindReactorConf(conf);
                        assertEquals(NetworkDataProvider.macToHex(nic.getHardwareAddress()), provider.getData().get("mac"));
                        return;
                    }
                }
            }
        }
        // Skips rather than fails on a machine with no such interface.
        assumeTrue(false, "no network interface with an IPv4 address");
    }
}
