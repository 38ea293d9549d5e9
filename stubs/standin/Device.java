/*
 * Part of the stand-ins for what can't be had here (the Obtavan cloud, a device's soft-AP web server, a
 * Bluetooth LE device): the state of one Wi-Fi device that they share. It holds its id, dub key, RSA key
 * pair, the networks around it with their passwords, the networks it knows, and what the cloud keeps
 * of it.
 */
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

public class Device {
    public final String id;
    public String dubKey = "";
    /** The passwords of the networks around the device, by SSID. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public final List<Network> knownNetworks = new CopyOnWriteArrayList<>();

    // What the cloud keeps of the device.
    public String ownerAppId;
    public int deviceType;
    public int uptime;
    public boolean demo;
    public boolean bound;
    public JsonObject providerKnownNetwork;
    /** The identify and product-action requests it received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public int userActionCode;
    public String userActionMessage = "";

    private KeyPair keys;

    public Device(String id, String ownerAppId) {
        this.id = id;
        this.ownerAppId = ownerAppId;
    }

    private synchronized KeyPair keys() throws GeneralSecurityException {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    /** The SCD public key, PEM. */
    public String publicKeyPem() {
        try {
            return "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(keys().getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A network the device is sent, which replaces a known one of the same SSID. */
    Network addNetwork(String ssid, String source) {
        knownNetworks.removeIf(network -> network.ssid.equals(ssid));
        Network network = new Network(ssid, UUID.randomUUID().toString(), source, Network.RECEIVED);
        knownNetworks.add(network);
        return network;
    }

    /**
     * Takes one entry of the SDK's private-network list: its key is decrypted with the private key
     * when it came encrypted.
     */
    Network receive(JsonObject privateNetwork, String source) {
        Network network = addNetwork(privateNetwork.get("ssid").getAsString(), source);
        network.keyWasEncrypted = privateNetwork.has("encrypted_pre_shared_key");
        network.key = network.keyWasEncrypted
                ? decrypt(privateNetwork.get("encrypted_pre_shared_key").getAsString())
                : privateNetwork.get("pre_shared_key").getAsString();
        return network;
    }

    /** RSA with OAEP padding (SHA-1 and MGF1 with SHA-1), as the SDK encrypts the key. */
    private String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys().getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a status read does: each network that was sent moves one step. */
    void stepNetworks() {
        for (Network network : knownNetworks) {
            network.step(this);
        }
    }
}
