/*
 * Decodes a byte array of type-length-value entries into Wi-Fi network records, with one parse
 * method for networks the device already knows and one for candidate networks. Each parse walks
 * the array from index 2. A security entry closes the record being built and opens a new one, and
 * the SSID, BSSID and other entries that follow fill that record. The open record is appended when
 * the next security entry arrives or the array ends. Small lookup methods turn code bytes into the
 * security, status and source names stored on the records.
 */
package com.obtavan.cirrentsdk.core;

import android.util.Log;

import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class NetworkParser {
    private static final String TAG = "BT_NET_PARSER";

    /**
     * Both parse methods read this array's length, so it must not be null.
     */
    private byte[] networkBytes;
    /**
     * Both result lists are filled by their parse method and returned as the same object, so
     * calling one method twice on a parser appends its records again.
     */
    private List<WiFiNetwork> candidateNetworks;
    private List<DeviceKnownNetwork> knownNetworks;


    NetworkParser(byte[] networkBytes) {
        this.networkBytes = networkBytes;
        this.candidateNetworks = new ArrayList<>();
        this.knownNetworks = new ArrayList<>();
    }

    /**
     * Nothing is recorded until a security entry is met, so an array with no security entry, or
     * one under five bytes, gives an empty list.
     */
    List<DeviceKnownNetwork> getKnownNetworks() {
        final byte SSID = 0x00;
        final byte BSSID = 0x01;
        final byte SECURITY = (byte) 0xFF;
        final byte PRIORITY = 0x04;
        final byte STATUS = 0x05;
        final byte SOURCE = 0x06;

        DeviceKnownNetwork knownNetwork = null;

        // Entries start at index 2: a type byte, a length byte, then the value
        entries:
        for (int nextByteIdx = 2; nextByteIdx < networkBytes.length; nextByteIdx++) {
            // If a type byte has no length byte after it, the parse ends, and the record built so
            // far is still added after the loop.
            if (nextByteIdx + 1 >= networkBytes.length) {
                Log.w(TAG, "Truncated entry has been found");
                break;
            }
            // The mask reads the length as 0 to 255, so valueEnd never falls before valueIdx.
            // Example: after two header bytes, FF 01 04 00 03 61 62 63 is a security entry with
            // value 04, giving WPA2-PSK. It is followed by type 00, length 03, an SSID "abc"
            // ending at index 10, the array length.
            int length = networkBytes[nextByteIdx + 1] & 0xFF;
            int valueIdx = nextByteIdx + 2;
            int valueEnd = valueIdx + length;
            // The type stays a signed byte so it can match the (byte) 0xFF security constant,
            // which is -1; a value masked to 255 would never match.
            byte keyType = networkBytes[nextByteIdx];

            switch (keyType) {
                // The previous record, if any, is logged and appended before the new one replaces
                // it. Only the first value byte is read, and the step after the switch resumes
                // just past that byte.
                case SECURITY: {
                    if (valueIdx >= networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    String securityType = getSecurityType(networkBytes[valueIdx]);
                    if (knownNetwork != null) {
                        printReceivedNetwork(knownNetwork);
                        knownNetworks.add(knownNetwork);
                    }
                    knownNetwork = new DeviceKnownNetwork();
                    knownNetwork.setSecurity(securityType);
                    break;
                }
                // String entries must fit in the array in full. Setting the index to valueEnd - 1
                // lets the loop increment land on the next type byte, and continue skips the step
                // after the switch, which would otherwise rewind the index to valueIdx.
                case SSID: {
                    if (valueEnd > networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    // Entries before the first security entry are bounds-checked and skipped, but
                    // they are not stored.
                    if (knownNetwork != null) {
                        byte[] sequence = Arrays.copyOfRange(networkBytes, valueIdx, valueEnd);
                        // The String constructor replaces malformed UTF-8 sequences with
                        // replacement characters and does not throw.
                        knownNetwork.setSsid(new String(sequence, 0, sequence.length, Charset.forName("UTF-8")));
                    }
                    nextByteIdx = valueEnd - 1;
                    continue;
                }
                case BSSID: {
                    if (valueEnd > networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    if (knownNetwork != null) {
                        byte[] sequence = Arrays.copyOfRange(networkBytes, valueIdx, valueEnd);
                        StringBuilder builder = new StringBuilder(sequence.length);
                        for (Byte aSequence : sequence) {
                            // Each byte becomes two uppercase hex digits with no separator. For a
                            // negative Byte the formatter adds 256, so the bytes 0A and (byte)
                            // 0xBC give 0ABC.
                            builder.append(String.format("%02X", aSequence));
                        }
                        knownNetwork.setBssid(builder.toString());
                    }
                    nextByteIdx = valueEnd - 1;
                    continue;
                }
                // Priority, status and source each read a single value byte and leave through the
                // step after the switch.
                case PRIORITY:
                    if (valueIdx >= networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    int priority = networkBytes[valueIdx] & 0xff;
                    if (knownNetwork != null) {
                        knownNetwork.setPriority(priority);
                    }
                    break;
                case STATUS:
                    if (valueIdx >= networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    if (knownNetwork != null) {
                        knownNetwork.setStatus(getStatus(networkBytes[valueIdx]));
                    }
                    break;
                case SOURCE:
                    if (valueIdx >= networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    if (knownNetwork != null) {
                        knownNetwork.setSource(getSource(networkBytes[valueIdx]));
                    }
                    break;
                default:
                    Log.w(TAG, "Unknown byte has been found");
                    continue;
            }
            // Only the one-byte entries reach this line; with the loop increment, the next entry
            // starts at valueIdx + 1.
            nextByteIdx = valueIdx;
        }
        // Flushes the last record, which no later security entry closed; a truncated entry also
        // leads here.
        if (knownNetwork != null) {
            printReceivedNetwork(knownNetwork);
            knownNetworks.add(knownNetwork);
        }

        return knownNetworks;
    }

    /**
     * Uses the same entry walk as getKnownNetworks but keeps only security, SSID and BSSID,
     * storing the security name as the WiFiNetwork flags. Every case ends with break, so each
     * index move sets the index one short of where the loop increment should land.
     */
    List<WiFiNetwork> getCandidateNetworks() {
        final byte SSID = 0x00;
        final byte BSSID = 0x01;
        final byte SECURITY = (byte) 0xFF;

        WiFiNetwork network = null;

        // Entries start at index 2: a type byte, a length byte, then the value
        entries:
        for (int nextByteIdx = 2; nextByteIdx < networkBytes.length; nextByteIdx++) {
            if (nextByteIdx + 1 >= networkBytes.length) {
                Log.w(TAG, "Truncated entry has been found");
                break;
            }
            int length = networkBytes[nextByteIdx + 1] & 0xFF;
            int valueIdx = nextByteIdx + 2;
            int valueEnd = valueIdx + length;
            byte keyType = networkBytes[nextByteIdx];

            switch (keyType) {
                case SECURITY: {
                    if (valueIdx >= networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    String securityType = getSecurityType(networkBytes[valueIdx]);
                    if (network != null) {
                        printReceivedNetwork(network);
                        candidateNetworks.add(network);
                    }
                    network = new WiFiNetwork();
                    network.setFlags(securityType);
                    // This is set by hand because this loop has no shared step after the switch.
                    nextByteIdx = valueIdx;
                    break;
                }
                case SSID: {
                    if (valueEnd > networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    if (network != null) {
                        byte[] sequence = Arrays.copyOfRange(networkBytes, valueIdx, valueEnd);
                        network.setSsid(new String(sequence, 0, sequence.length, Charset.forName("UTF-8")));
                    }
                    nextByteIdx = valueEnd - 1;
                    break;
                }
                case BSSID: {
                    if (valueEnd > networkBytes.length) {
                        Log.w(TAG, "Truncated entry has been found");
                        break entries;
                    }
                    if (network != null) {
                        byte[] sequence = Arrays.copyOfRange(networkBytes, valueIdx, valueEnd);
                        StringBuilder builder = new StringBuilder(sequence.length);
                        for (Byte aSequence : sequence) {
                            builder.append(String.format("%02X", aSequence));
                        }
                        network.setBssid(builder.toString());
                    }
                    nextByteIdx = valueEnd - 1;
                    break;
                }
                default:
                    Log.w(TAG, "Unknown byte has been found");
                    break;
            }
        }

        // Appends the record left open at the end of the array or at a truncated entry.
        if (network != null) {
            printReceivedNetwork(network);
            candidateNetworks.add(network);
        }
        return candidateNetworks;
    }

    private void printReceivedNetwork(WiFiNetwork network) {
        Log.i(TAG, String.format("Received network. SSID:%s, BSSID:%s, SECURITY:%s",
                network.getDecodedSsid(), network.getBssid(), network.getFlags()));
    }

    private void printReceivedNetwork(DeviceKnownNetwork network) {
        Log.i(TAG, String.format("Received network. SSID:%s, BSSID:%s, SECURITY:%s, PRIORITY:%s, STATUS:%s, SOURCE:%s",
                network.getDecodedSsid(), network.getBssid(), network.getSecurity(),
                network.getPriority(), network.getStatus(), network.getSource()));
    }

    /**
     * Several codes share a name, for example 0x02, 0x12 and 0x32 all give WPA-PSK, and an
     * unlisted code gives "none". PrivateNetworkInfo searches flags for every name returned here
     * except "none".
     */
    private String getSecurityType(byte value) {
        // The cast is needed because 0x88 is above 127, and a label in a byte switch must fit the
        // signed byte range.
        final byte Hs2_0 = (byte) 0x88;
        final byte WISPR = 0x41;

        switch (value) {
            case 0x01:
                return "OPEN";
            case 0x08:
                return "WPA2-ENTERPRISE";
            case 0x02:
            case 0x12:
            case 0x32:
                return "WPA-PSK";
            case 0x06:
            case 0x16:
            case 0x36:
                return "WPA/WPA2-PSK";
            case 0x04:
            case 0x14:
            case 0x34:
                return "WPA2-PSK";
            case Hs2_0:
                return "Hs2.0";
            case WISPR:
                return "WISPR";
            default:
                return "none";
        }
    }

    private String getSource(byte value) {
        final byte NETWORK_CONFIG = 0x00;
        final byte DEV_API = 0x01;
        final byte WCM_API = 0x02;
        final byte SOFT_AP_API = 0x03;
        final byte WPS_EVENT = 0x04;

        switch (value) {
            case NETWORK_CONFIG:
                return "NETWORK_CONFIG";
            case DEV_API:
                return "DEV_API";
            case WCM_API:
                return "WCM_API";
            case SOFT_AP_API:
                return "SOFT_AP_API";
            case WPS_EVENT:
                return "WPS_EVENT";
            default:
                return "none";
        }
    }

    /**
     * Only 0x00 to 0x07 are named, with 0x05 spelled NOT-FOUND; any other value gives "none".
     */
    private String getStatus(byte value) {
        final byte UNKNOWN = 0x00;
        final byte JOINING = 0x01;
        final byte JOINED = 0x02;
        final byte FAILED = 0x03;
        final byte UNUSED = 0x04;
        final byte NOT_FOUND = 0x05;
        final byte DISCONNECTED = 0x06;
        final byte DISABLED = 0x07;


        switch (value) {
            case UNKNOWN:
                return "UNKNOWN";
            case JOINING:
                return "JOINING";
            case JOINED:
                return "JOINED";
            case FAILED:
                return "FAILED";
            case UNUSED:
                return "UNUSED";
            case NOT_FOUND:
                return "NOT-FOUND";
            case DISCONNECTED:
                return "DISCONNECTED";
            case DISABLED:
                return "DISABLED";
            default:
                return "none";
        }
    }
}
