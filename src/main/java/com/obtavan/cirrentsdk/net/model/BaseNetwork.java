/*
 * Holds the BSSID and SSID shared by scanned and known networks, keeping a hex form of the SSID
 * for names that ASCII cannot represent. setSsid stores ASCII names as they are, and otherwise
 * encodes the name to UTF-8 or UTF-16 bytes and stores those bytes as uppercase hex.
 * getDecodedSsid turns that hex back into text, falling back to the plain SSID.
 */
package com.obtavan.cirrentsdk.net.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class BaseNetwork {

    public static final String TAG = "BaseNetwork";

    private String bssid;
    private String ssid;
    @SerializedName("hex_ssid")
    private String hexSsid;

    private static final String UTF_8 = "UTF-8";
    private static final String UTF_16 = "UTF-16";

    BaseNetwork() {

    }

    BaseNetwork(String bssid, String ssid) {
        this.bssid = bssid;
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Non-ASCII input only sets hexSsid and leaves the ssid field as it was; for example "Café"
     * encodes in UTF-8 to 43 61 66 C3 A9 and is stored as "436166C3A9". ASCII input leaves any
     * earlier hexSsid in place.
     */
    public void setSsid(String ssid) {
        if (isAscii(ssid)) {
            this.ssid = ssid;
        } else {
            byte[] hexBytes = new byte[0];
            String encoding = detectUtfCharset(ssid);
            if (UTF_8.equals(encoding)) {
                try {
                    hexBytes = ssid.getBytes(UTF_8);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else if (UTF_16.equals(encoding)) {
                try {
                    hexBytes = ssid.getBytes(UTF_16);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // When neither charset applies or encoding threw, the byte array stays empty and an
            // empty hex string is stored rather than null.
            if (hexBytes.length == 0) {
                setHexSsid("");
            } else {
                StringBuilder sb = new StringBuilder(hexBytes.length);
                for (byte hexByte : hexBytes) {
                    sb.append(String.format("%02X", hexByte));
                }
                setHexSsid(sb.toString());
            }
        }
    }

    private boolean isAscii(String ssid) {
        CharsetEncoder asciiEncoder =
                Charset.forName("US-ASCII").newEncoder();
        return asciiEncoder.canEncode(ssid);
    }

    /**
     * Returns UTF-8 when that encoder accepts the text, else UTF-16, else an empty string, which
     * setSsid treats as no usable encoding.
     */
    private String detectUtfCharset(String ssid) {
        String encoding = "";

        CharsetEncoder utf8Encoder = Charset.forName(UTF_8).newEncoder();
        if (utf8Encoder.canEncode(ssid)) {
            encoding = UTF_8;
        } else {
            CharsetEncoder utf16Encoder = Charset.forName(UTF_16).newEncoder();
            if (utf16Encoder.canEncode(ssid)) {
                encoding = UTF_16;
            }
        }

        return encoding;
    }

    public String getHexSsid() {
        return hexSsid;
    }

    public String getDecodedSsid() {
        String decodedSsid;
        if (hexSsid != null && !hexSsid.isEmpty()) {
            // Each pair of hex digits forms one byte, high digit first; for example "4869" gives
            // 0x48 0x69, which decodes to "Hi". The bytes are always read as UTF-8, and an odd
            // length falls back to the plain SSID or an empty string.
            if (hexSsid.length() % 2 == 0) {
                byte[] bytes = new byte[hexSsid.length() / 2];
                for (int i = 0; i < hexSsid.length(); i += 2) {
                    byte value = (byte)
                            ((Character.digit(hexSsid.charAt(i), 16) << 4)
                                    + Character.digit(hexSsid.charAt(i+1), 16));
                    bytes[i/2] = value;
                }
                decodedSsid = new String(bytes, 0, bytes.length, Charset.forName(UTF_8));
            } else {
                decodedSsid = ssid != null ? ssid : "";
            }
        } else {
            decodedSsid = ssid != null ? ssid : "";
        }
        return decodedSsid;
    }

    void setHexSsid(String hexSsid) {
        this.hexSsid = hexSsid;
    }
}
