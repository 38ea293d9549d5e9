/*
 * Checks that NetworkParser turns hand-built byte records into known-network and candidate-network
 * lists. It covers the field values the parser maps, an unknown field it must step over, an
 * unmapped status, and a last record cut short by the end of the data. Robolectric runs it, and
 * each parser is built straight from a byte array and read once.
 */
package com.obtavan.cirrentsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkParserTest {

    @Test
    public void readsKnownAndCandidateLayoutsAndStopsAtATruncatedEntry() {
        // Two known-network records in one buffer. The second holds an unknown field type before
        // its SSID, so reaching the SSID "hi" shows that the parser resynchronises after skipping.
        List<DeviceKnownNetwork> known = new NetworkParser(bytes(0, 0,
                0xFF, 1, 0x04, 0x00, 3, 'a', 'b', 'c', 0x01, 2, 0xA4, 0x1F, 0x04, 1, 2, 0x05, 1, 0x02, 0x06, 1, 0x03,
                0xFF, 1, 0x01, 0x07, 0x08, 0x00, 2, 'h', 'i', 0x05, 1, 0x09)).getKnownNetworks();
        // Both records come back, so the unknown field in the second did not end or corrupt the
        // parse.
        assertEquals(2, known.size());
        DeviceKnownNetwork first = known.get(0);
        assertEquals("WPA2-PSK", first.getSecurity());
        assertEquals("abc", first.getSsid());
        // The BSSID bytes come back as uppercase hex with no separators, here the two bytes giving
        // "A41F".
        assertEquals("A41F", first.getBssid());
        assertEquals(Integer.valueOf(2), first.getPriority());
        assertEquals("JOINED", first.getStatus());
        assertEquals("SOFT_AP_API", first.getSource());
        // An unknown type (0x07) is stepped over a byte at a time; an unmapped status reads "none".
        assertEquals("OPEN", known.get(1).getSecurity());
        assertEquals("hi", known.get(1).getSsid());
        assertEquals("none", known.get(1).getStatus());

        // Two candidate records. The SSID field of the second declares nine bytes, but only three
        // follow.
        List<WiFiNetwork> candidates = new NetworkParser(bytes(0, 0,
                0xFF, 1, 0x36, 0x00, 4, 'h', 'o', 'm', 'e', 0x01, 1, 0x0B,
                0xFF, 1, 0x41, 0x00, 9, 'c', 'u', 't')).getCandidateNetworks();
        // The truncated record is still returned rather than dropped, so callers can get a
        // candidate with a null SSID.
        assertEquals(2, candidates.size());
        assertEquals("WPA/WPA2-PSK", candidates.get(0).getFlags());
        assertEquals("home", candidates.get(0).getSsid());
        assertEquals("0B", candidates.get(0).getBssid());
        // The SSID runs past the end: the record keeps what came before it.
        assertEquals("WISPR", candidates.get(1).getFlags());
        assertNull(candidates.get(1).getSsid());
    }

    /**
     * Takes ints so that bytes above 127, such as 0xFF and 0xA4, can be written as plain literals.
     * The cast to byte keeps only the low eight bits, so 0xFF is stored as -1.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
