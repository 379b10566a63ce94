package com.valbevan.fusionreactor.plugin.odl.internal.dataprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** What the env and properties providers leave out and cut short, with the lengths that they read once. */
class DataProviderRulesTest {
    static {
        System.setProperty("fr.odl.env.max.length", "5");
        System.setProperty("fr.odl.prop.max.length", "5");
    }

    @Test
    void propertiesAreFilteredAndTruncated() {
        System.setProperty("odl.test.Password", "hidden");
        System.setProperty("odl.test.long", "abcdefgh");
        System.setProperty("odl.test.short", "abc");
        PropertiesDataProvider provider = new PropertiesDataProvider();
        provider.activate(null);
        Map<String, Object> data = provider.getData();
        assertFalse(data.containsKey("odl.test.Password"));
        assertEquals("abcde...", data.get("odl.test.long"));
        assertEquals("abc", data.get("odl.test.short"));
        assertFalse(data.containsKey("java.version"));
    }

    @Test
    void environmentIsFilteredAndTruncated() {
        System.setProperty("fr.odl.env.regex", "PATH");
        EnvDataProvider provider = new EnvDataProvider();
        provider.activate(null);
        Map<String, Object> data = provider.getData();
        assertFalse(data.containsKey("PATH"));
        for (Map.Entry<String, String> variable : System.getenv().entrySet()) {
            if (!variable.getKey().equals("PATH")) {
                String value = variable.getValue();
                assertEquals(value.length() > 5 ? value.substring(0, 5) + "..." : value, data.get(variable.getKey()));
            }
        }
    }

    @Test
    void macAddressesAreHex() {
        assertEquals("00-1A-AB", NetworkDataProvider.macToHex(new byte[] { 0x00, 0x1A, (byte) 0xAB }));
        assertNull(NetworkDataProvider.macToHex(null));
    }
}
