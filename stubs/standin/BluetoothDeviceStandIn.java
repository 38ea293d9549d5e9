/*
 * Stand-in for a Bluetooth LE Wi-Fi device, which can't be had here. It plays the device on
 * Robolectric's Bluetooth shadows: it advertises a name to the LE scanner and offers the onboarding
 * service with the characteristics and descriptors that the SDK reads (device id, dub key, SCD public
 * key). It answers writes to the status characteristic with notifications of the networks around it
 * or the networks it knows, as length-prefixed TLV chunks; it decrypts the credentials written to the
 * private-network characteristic with its RSA private key, answers their credential id there, and
 * reports that network JOINING, then JOINED or FAILED by the password it holds for it. Its answers
 * come on the main looper, as the radio's do.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class BluetoothDeviceStandIn {
    private static final String ADDRESS = "C4:F7:81:90:BF:D8";
    private static final String BASE_UUID = "-0000-1000-8000-c4f78190bfd8";
    private static final int CANDIDATE_NETWORKS = 0x40000001;
    private static final int KNOWN_NETWORKS = 0x8000007F;
    /** A notification carries at most this many bytes. */
    private static final int CHUNK = 20;
    private static final byte WPA2_PSK = 0x04;
    private static final byte WCM_API = 0x02;
    private static final Map<String, Byte> STATUS_CODES = Map.of("JOINING", (byte) 1, "JOINED", (byte) 2, "FAILED", (byte) 3);

    private final Device device;
    private final BluetoothGattService service = new BluetoothGattService(uuid("00003801"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic status = writable("00004a0b");
    private final BluetoothGattCharacteristic privateNetwork = writable("00004a0d");
    private final Handler radio = new Handler(Looper.getMainLooper());

    private BluetoothDeviceStandIn(Device device) {
        this.device = device;
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(uuid("00004a01"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        info.addDescriptor(readable("00004902", device.id));
        info.addDescriptor(readable("00004903", device.dubKey));
        info.addDescriptor(readable("00004904", device.publicKeyPem()));
        service.addCharacteristic(info);
        service.addCharacteristic(status);
        service.addCharacteristic(privateNetwork);
    }

    /** The device starts advertising under that name, so that an LE scan finds it. */
    public static void advertise(Context context, String name, Device device) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice remote = adapter.getRemoteDevice(ADDRESS);
        shadowOf(remote).setName(name);
        BluetoothDeviceStandIn standIn = new BluetoothDeviceStandIn(device);
        shadowOf(remote).setGattConnectionInterceptor(standIn::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(remote, null, -50, 0));
    }

    /** A phone connects: the device offers its service and takes over the link to the phone's callback. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(status);
        link.allowCharacteristicNotification(privateNetwork);
        BluetoothGattCallback phone = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                phone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                phone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
                phone.onDescriptorRead(gatt, descriptor, status, value);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] written = characteristic.getValue().clone();
                phone.onCharacteristicWrite(gatt, characteristic, status);
                radio.post(() -> {
                    // A device that the phone has left answers nothing.
                    if (link.isConnected()) {
                        answer(gatt, phone, characteristic, written);
                    }
                });
            }
        });
        radio.post(() -> link.notifyConnection(ADDRESS));
    }

    private void answer(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic characteristic,
                        byte[] written) {
        if (characteristic == privateNetwork) {
            String json = new String(written, StandardCharsets.UTF_8).replace("\u0000", "");
            Network network = device.receive(JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject(), "ble");
            network.step(device);
            notify(gatt, phone, privateNetwork, network.credentialId.getBytes(StandardCharsets.UTF_8));
            return;
        }
        int request = ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN).getInt();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        if (request == CANDIDATE_NETWORKS) {
            for (String ssid : new TreeMap<>(device.passwords).keySet()) {
                writeNetwork(entries, ssid);
            }
        } else if (request == KNOWN_NETWORKS) {
            for (Network network : device.knownNetworks) {
                writeNetwork(entries, network.ssid);
                entries.writeBytes(new byte[]{0x05, 1, STATUS_CODES.getOrDefault(network.status, (byte) 0), 0x06, 1, WCM_API});
            }
            device.stepNetworks();
        }
        byte[] payload = entries.toByteArray();
        byte[] message = ByteBuffer.allocate(payload.length + 2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) payload.length).put(payload).array();
        for (int from = 0; from < message.length; from += CHUNK) {
            notify(gatt, phone, status, Arrays.copyOfRange(message, from, Math.min(message.length, from + CHUNK)));
        }
    }

    private static void writeNetwork(ByteArrayOutputStream entries, String ssid) {
        byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
        entries.writeBytes(new byte[]{(byte) 0xFF, 1, WPA2_PSK, 0x00, (byte) name.length});
        entries.writeBytes(name);
    }

    private static void notify(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic characteristic,
                               byte[] value) {
        characteristic.setValue(value);
        phone.onCharacteristicChanged(gatt, characteristic);
    }

    private static UUID uuid(String prefix) {
        return UUID.fromString(prefix + BASE_UUID);
    }

    private static BluetoothGattCharacteristic writable(String prefix) {
        return new BluetoothGattCharacteristic(uuid(prefix),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattDescriptor readable(String prefix, String value) {
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(uuid(prefix), BluetoothGattDescriptor.PERMISSION_READ);
        descriptor.setValue(value.getBytes(StandardCharsets.UTF_8));
        return descriptor;
    }
}
