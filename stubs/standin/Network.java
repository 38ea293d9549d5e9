/*
 * Part of the stand-ins for what can't be had here: a network that a stand-in device knows, with the
 * credentials it came with and its join status.
 */
package standin;

import com.google.gson.JsonObject;

public class Network {
    static final String RECEIVED = "RECEIVED";
    static final String PROVIDER_SOURCE = "cirrentcloud";

    public final String ssid;
    public final String credentialId;
    public final String source;
    public String status;
    /** The key that came with the credentials (null for a provider's), and whether it came encrypted. */
    public String key;
    public boolean keyWasEncrypted;

    public Network(String ssid, String credentialId, String source, String status) {
        this.ssid = ssid;
        this.credentialId = credentialId;
        this.source = source;
        this.status = status;
    }

    /**
     * Received credentials go JOINING, then JOINED where the key is the password of that network (or
     * the network is a provider's) and FAILED where it is not.
     */
    void step(Device device) {
        if (status.equals(RECEIVED)) {
            status = "JOINING";
        } else if (status.equals("JOINING")) {
            boolean joins = source.equals(PROVIDER_SOURCE) || (key != null && key.equals(device.passwords.get(ssid)));
            status = joins ? "JOINED" : "FAILED";
        }
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("ssid", ssid);
        json.addProperty("credential_id", credentialId);
        json.addProperty("source", source);
        json.addProperty("status", status);
        return json;
    }
}
