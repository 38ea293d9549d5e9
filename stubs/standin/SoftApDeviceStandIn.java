/*
 * Stand-in for a device's soft-AP web server, which can't be had here. A plain HTTP server on this
 * machine that answers the SDK's DeviceApi calls from the device it plays: its id, dub key and SCD
 * public key, the networks around it, and the networks it knows. It decrypts the key it is sent,
 * answers a credential id as plain text, and moves that network JOINING, then JOINED or FAILED by the
 * password, on the next status reads. Tests point the SDK's soft-AP port setting (the system property
 * obtavan.softap.port) at it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SoftApDeviceStandIn {
    private final Device device;
    private final HttpServer server;

    private SoftApDeviceStandIn(Device device, HttpServer server) {
        this.device = device;
        this.server = server;
    }

    /** Starts the device's web server on a free port of this machine. */
    public static SoftApDeviceStandIn start(Device device) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        SoftApDeviceStandIn softAp = new SoftApDeviceStandIn(device, server);
        server.createContext("/", softAp::handle);
        server.start();
        return softAp;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (call) {
            case "GET /device_info":
                JsonObject info = new JsonObject();
                info.addProperty("device_id", device.id);
                info.addProperty("dub_key", device.dubKey);
                info.addProperty("scd_public_key", device.publicKeyPem());
                CloudStandIn.send(exchange, 200, info.toString());
                break;
            case "GET /status":
                JsonArray around = new JsonArray();
                for (String ssid : device.passwords.keySet()) {
                    JsonObject network = new JsonObject();
                    network.addProperty("ssid", ssid);
                    network.addProperty("flags", "[WPA2-PSK-CCMP][ESS]");
                    around.add(network);
                }
                JsonArray known = new JsonArray();
                for (Network network : device.knownNetworks) {
                    known.add(network.toJson());
                }
                JsonObject status = new JsonObject();
                status.add("wifi_scans", around);
                status.add("known_networks", known);
                status.addProperty("seconds_since_powered_on", device.uptime);
                CloudStandIn.send(exchange, 200, status.toString());
                device.stepNetworks();
                break;
            case "POST /private_network":
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Network network = device.receive(JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject(), "softap");
                CloudStandIn.send(exchange, 200, network.credentialId);
                break;
            default:
                CloudStandIn.send(exchange, 404, CloudStandIn.error("NOT_FOUND", "No such call: " + call));
        }
    }
}
