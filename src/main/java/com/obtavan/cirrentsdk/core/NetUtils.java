/*
 * Reads Wi-Fi state from the Android Wi-Fi and connectivity services and prepares network data for
 * the service API. Instance methods reach WifiManager and ConnectivityManager through the Context
 * given at construction. Static helpers build PrivateNetworkInfo lists, RSA-encrypting the
 * password when a local key is given, format scan strings and add the Bearer prefix. Soft AP setup
 * goes through tryToInitiateConnectionToSoftAp and bindProcessToWifiNetwork, and forgetNetwork
 * reverses it by unbinding first, then removing the SSID and re-enabling the previous network. On
 * an emulator, the SSID, BSSID and scan results are fixed demo values.
 */
package com.obtavan.cirrentsdk.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;

import com.obtavan.cirrentsdk.EmulatorChacker;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

class NetUtils {

    private static final String TAG = "NET_UTILS";
    private static final String UTF_16 = "UTF-16";
    private static final String UTF_8 = "UTF-8";

    private Context context;
    /**
     * Replaced on each getListOfNearbyWifiNetworks call. Each receiver unregisters itself after
     * its first broadcast.
     */
    private BroadcastReceiver broadcastReceiver;

    NetUtils(Context context) {
        this.context = context;
    }

    /**
     * SSIDs that are ASCII, or that no UTF charset can encode, go through the two-argument
     * constructor. Every other SSID is set afterwards through setSsid on a network created with a
     * null SSID.
     */
    WiFiNetwork getConnectedWifiInfo() {
        String ssid = getCurrentSsid();
        String bssid = getCurrentBssid();

        String utfCharset = detectUtfCharset(ssid);

        if (isAscii(ssid) || utfCharset.isEmpty()) {
            return new WiFiNetwork(bssid, ssid);
        }
        return createWiFiNetworkWithNonAsciiSsid(bssid, ssid, utfCharset);
    }

    boolean isWifiEnabled() {
        // On an emulator this reports Wi-Fi as enabled without querying WifiManager.
        return EmulatorChacker.isEmulator() || getWifiManager().isWifiEnabled();
    }

    /**
     * Always returns a one-element list. With a non-empty localKey, the password is RSA-encrypted
     * and Base64-encoded without line breaks and stored as the encrypted key. If encryption
     * throws, encryptedKey stays empty and the password is stored through setPreSharedKey, just as
     * when no key is given.
     */
    static List<PrivateNetworkInfo> getPrivateNetworkInfo(boolean saveNetwork, WiFiNetwork wiFiNetwork, String password, String localKey) {
        List<PrivateNetworkInfo> networks = new ArrayList<>();
        PrivateNetworkInfo privateNetworkInfo = new PrivateNetworkInfo(200, saveNetwork, wiFiNetwork);
        String encryptedKey = "";

        if (localKey != null && !localKey.isEmpty()) {
            try {
                encryptedKey = Base64.encodeToString(encryptPreSharedKey(password, localKey), Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e("KEY_ENCRYPTER", "Can't encrypt preSharedKey", e);
            }

            if (encryptedKey.isEmpty()) {
                privateNetworkInfo.setPreSharedKey(password);
            } else {
                privateNetworkInfo.setEncryptedPreSharedKey(encryptedKey);
            }
        } else {
            privateNetworkInfo.setPreSharedKey(password);
        }
        networks.add(privateNetworkInfo);
        return networks;
    }

    @Deprecated
    static List<PrivateNetworkInfo> getPrivateNetworkInfo(boolean saveNetwork, String ssid, String password, String securityProtocol, String localKey) {
        List<PrivateNetworkInfo> networks = new ArrayList<>();
        String offeredProtocol = getSecurityProtocol(securityProtocol);
        PrivateNetworkInfo privateNetworkInfo = new PrivateNetworkInfo(200, saveNetwork, ssid, offeredProtocol);
        String encryptedKey = "";

        if (localKey != null && !localKey.isEmpty()) {
            try {
                encryptedKey = Base64.encodeToString(encryptPreSharedKey(password, localKey), Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e("KEY_ENCRYPTER", "Can't encrypt preSharedKey", e);
            }

            if (encryptedKey.isEmpty()) {
                privateNetworkInfo.setPreSharedKey(password);
            } else {
                privateNetworkInfo.setEncryptedPreSharedKey(encryptedKey);
            }
        } else {
            privateNetworkInfo.setPreSharedKey(password);
        }
        networks.add(privateNetworkInfo);
        return networks;
    }

    /**
     * Uses the same format as the scan log entry. For example, two networks give
     * "Scan=ssid=a,bssid=1;ssid=b,bssid=2;", and an empty list gives just "Scan=".
     */
    static String getNetworksString(List<WiFiNetwork> wifiEnv) {
        StringBuilder stringBuilder = new StringBuilder("Scan=");
        for (WiFiNetwork network : wifiEnv) {
            stringBuilder.append(String.format("ssid=%s,bssid=%s;", network.getSsid(), network.getBssid()));
        }
        return stringBuilder.toString();
    }

    @Deprecated
    private static String getSecurityProtocol(String capabilitiesFlags) {
        String detectedSecurityProtocol = "";
        Log.d(TAG, "Getting security protocol. Flags:" + capabilitiesFlags);
        List<String> securityProtocols = Arrays.asList("WPA/WPA2-PSK", "WPA2-PSK", "WPA-PSK", "WPA2-EAP", "WPA2-ENTERPRISE", "WISPR", "OPEN", "Hs2.0");
        for (String securityProtocol : securityProtocols) {
            if (capabilitiesFlags.toLowerCase().contains(securityProtocol.toLowerCase())) {
                detectedSecurityProtocol = securityProtocol;
                break;
            }
        }

        if (detectedSecurityProtocol.isEmpty() && capabilitiesFlags.contains("[ESS]")) {
            detectedSecurityProtocol = "OPEN";
        }
        return detectedSecurityProtocol;
    }

    private static byte[] encryptPreSharedKey(String wifiPassword, @NonNull String localKey) throws Exception {
        // RSA with OAEP padding, so each call produces different ciphertext even for the same
        // password. The password is encoded as UTF-8 bytes before encryption.
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, generateRsaPublicKey(localKey));
        return cipher.doFinal(wifiPassword.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Accepts a PEM public key, or bare Base64 text. It strips the BEGIN and END markers and all
     * whitespace, Base64-decodes the rest, and parses it as an X.509 SubjectPublicKeyInfo. A
     * malformed key makes this throw, and the caller catches that.
     */
    private static PublicKey generateRsaPublicKey(@NonNull String publicKey) throws Exception {
        String realPK = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
        realPK = realPK.replace("-----END PUBLIC KEY-----", "");
        realPK = realPK.replaceAll("\\s", "");
        realPK = realPK.replaceAll("\\n", "");
        byte[] byteKey = Base64.decode(realPK, Base64.DEFAULT);
        X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec(byteKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(x509PublicKey);
    }

    /**
     * "abc" becomes "Bearer abc", while "Bearer abc" is returned unchanged. The check is
     * case-sensitive, and a null token throws.
     */
    static String addBearerPrefix(String staticToken) {
        if (!staticToken.startsWith("Bearer ")) {
            staticToken = "Bearer " + staticToken;
        }
        return staticToken;
    }

    /**
     * On an emulator, the callback runs at once with a single demo network. Otherwise it runs
     * later, when the scan broadcast arrives, after each result is copied and the scan has been
     * written to the log file.
     */
    void getWifiEnvironment(final WiFiEnvironmentCallback callback) {
        final List<WiFiNetwork> wifiEnvironment = new ArrayList<>();

        if (EmulatorChacker.isEmulator()) {
            wifiEnvironment.add(new WiFiNetwork("0:22:22:22:22:22", "demo-home-network"));
            callback.onWiFiEnvironmentGathered(wifiEnvironment);
        } else {
            getListOfNearbyWifiNetworks(new WifiScanCallback() {
                @Override
                public void onScanCompleted(List<ScanResult> results) {
                    StringBuilder logInfo = new StringBuilder("Scan=");
                    for (ScanResult res : results) {
                        String bssid = res.BSSID;
                        String ssid = res.SSID;
                        WiFiNetwork wiFiNetwork = new WiFiNetwork();
                        wiFiNetwork.setBssid(bssid);
                        wiFiNetwork.setSsid(ssid);
                        wifiEnvironment.add(wiFiNetwork);
                        logInfo.append(String.format("ssid=%s,bssid=%s;", ssid, bssid));
                    }
                    LogService.getLogService().addLog(context, LogEvent.WIFI_SCAN, logInfo.toString());
                    callback.onWiFiEnvironmentGathered(wifiEnvironment);
                }
            });
        }
    }

    private WiFiNetwork createWiFiNetworkWithNonAsciiSsid(String bssid, String ssid, String utfCharset) {
        WiFiNetwork network = new WiFiNetwork(bssid, null);
        network.setSsid(ssid);
        return network;
    }

    private String detectUtfCharset(String ssid) {
        String charset = "";

        CharsetEncoder utf8Encoder = Charset.forName(UTF_8).newEncoder();
        if (utf8Encoder.canEncode(ssid)) {
            charset = UTF_8;
        } else {
            CharsetEncoder utf16Encoder = Charset.forName(UTF_16).newEncoder();
            if (utf16Encoder.canEncode(ssid)) {
                charset = UTF_16;
            }
        }
        return charset;
    }

    private boolean isAscii(String s) {
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        return asciiEncoder.canEncode(s);
    }

    /**
     * The receiver is registered before startScan so the results broadcast is not missed. It
     * unregisters itself on the first broadcast, so each call delivers at most one callback. Its
     * onReceive runs on the main thread.
     */
    void getListOfNearbyWifiNetworks(final WifiScanCallback callback) {
        final WifiManager wifiManager = getWifiManager();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                callback.onScanCompleted(wifiManager.getScanResults());
                receiverContext.unregisterReceiver(this);
            }
        };

        context.registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    /**
     * Adds an open network configuration. If addNetwork returns -1, it looks for an existing
     * configuration whose quoted SSID matches. It succeeds only if a network ID was found and
     * enableNetwork, which also disables the other networks, reports success. A null
     * configured-network list gives false.
     */
    boolean tryToInitiateConnectionToSoftAp(String softApSSID) {
        WifiConfiguration wifiConfig = getWifiConfiguration(softApSSID);
        WifiManager wifiManager = getWifiManager();
        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId == -1) {
            Log.w(TAG, "Failed to add WiFi configuration. Trying to find configured network with SSID:" + softApSSID);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks == null) {
                return false;
            }
            for (WifiConfiguration wifiNetwork : configuredNetworks) {
                if (wifiNetwork.SSID.equals("\"" + softApSSID + "\"")) {
                    netId = wifiNetwork.networkId;
                    Log.i(TAG, "Configured network has been found. Network ID:" + netId);
                    break;
                }
            }
        }
        return netId != -1 && wifiManager.enableNetwork(netId, true);
    }

    @NonNull
    private WifiConfiguration getWifiConfiguration(String softApSSID) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes, so "AP" is stored as
        // "\"AP\"".
        wifiConfig.SSID = "\"" + softApSSID + "\"";
        wifiConfig.priority = 4000;
        // Key management NONE marks the soft AP as an open network with no password.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return wifiConfig;
    }

    /**
     * Unbinds the process first so traffic is no longer pinned to the network being removed. If
     * the configured list is null, it only tries to turn Wi-Fi on and returns without saving.
     * Otherwise it handles the first configuration whose SSID matches once quotes are stripped,
     * removing it or, failing that, disabling it. It re-enables previousNetworkId unless that is
     * -1, and then always calls saveConfiguration.
     */
    void forgetNetwork(String ssid, int previousNetworkId) {
        unbindProcessFromWifiNetwork();
        Log.d(TAG, "Forgetting a " + ssid + " network");
        WifiManager wifiManager = getWifiManager();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        boolean success;
        if (configuredNetworks == null) {
            Log.d(TAG, "Can't forget " + ssid + " network due to failure to fetch a configuration list or Wi-Fi is turned off. Wi-Fi state code: " + wifiManager.getWifiState());
            if (!wifiManager.isWifiEnabled()) {
                Log.w(TAG, "Wi-Fi is turned off. Turning on...");
                success = wifiManager.setWifiEnabled(true);
                Log.w(TAG, "Wi-Fi enabled: " + success);
            }
            return;
        }
        for (WifiConfiguration conf : configuredNetworks) {
            String configuredNetWorkSsid = conf.SSID;
            if (ssid.equals(configuredNetWorkSsid.replace("\"", ""))) {
                Log.d(TAG, "Found network to forget:" + configuredNetWorkSsid);
                if (!wifiManager.removeNetwork(conf.networkId)) {
                    Log.d(TAG, "Failed to remove, trying to disable:" + configuredNetWorkSsid);
                    success = wifiManager.disableNetwork(conf.networkId);
                    Log.d(TAG, "Network disabled:" + success);
                } else {
                    Log.d(TAG, ssid + " has been successfully removed from configuration");
                }
                Log.d(TAG, "Trying to enable previous network");
                if (previousNetworkId != -1) {
                    success = wifiManager.enableNetwork(previousNetworkId, true);
                    Log.d(TAG, "Previous network enabled: " + success);
                }
                break;
            }
        }
        Log.d(TAG, "Network configuration has been saved:" + wifiManager.saveConfiguration());
    }

    /**
     * The DHCP gateway address is stored as an int. Formatter turns it into dotted-quad text such
     * as 192.168.1.1.
     */
    String getGatewayIp() {
        WifiManager wm = getWifiManager();
        return Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
    }

    /**
     * Strips the quotes Android puts around the SSID and trims whitespace. It returns an empty
     * string when there is no connection info.
     */
    String getCurrentSsid() {
        if (EmulatorChacker.isEmulator()) {
            return "demo-home-network";
        } else {
            WifiInfo connectionInfo = getWifiManager().getConnectionInfo();
            String ssid = "";
            if (connectionInfo != null) {
                ssid = connectionInfo.getSSID().replace("\"", "");
            }
            return ssid.trim();
        }
    }

    private String getCurrentBssid() {
        if (EmulatorChacker.isEmulator()) {
            return "0:22:22:22:22:22";
        } else {
            WifiInfo connectionInfo = getWifiManager().getConnectionInfo();
            String bssid = "";
            if (connectionInfo != null) {
                bssid = connectionInfo.getBSSID();
            }
            return bssid;
        }
    }

    private WifiManager getWifiManager() {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * A network that is still connecting also counts as connected.
     */
    boolean isConnectedToNetwork() {
        NetworkInfo activeNetwork = getConnectivityManager().getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Only acts on Lollipop and later. It requests a Wi-Fi transport network and binds the whole
     * process to the first one that becomes available. It then unregisters the callback so the
     * binding happens only once per call. Marshmallow and later use bindProcessToNetwork, while
     * older versions use the static setProcessDefaultNetwork.
     */
    void bindProcessToWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager manager = getConnectivityManager();
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            Log.i(TAG, "Trying to bind the app process to network");
            manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @SuppressLint("NewApi")
                @Override
                public void onAvailable(Network network) {
                    boolean status;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        status = manager.bindProcessToNetwork(network);
                        Log.i(TAG, "Process bound to network(API >= 23): " + getCurrentSsid() + " Status: " + status);
                    } else {
                        status = ConnectivityManager.setProcessDefaultNetwork(network);
                        Log.i(TAG, "Process bound to network(API < 23): " + getCurrentSsid() + " Status: " + status);
                    }
                    manager.unregisterNetworkCallback(this);
                }
            });
        }
    }

    /**
     * Passing null clears any earlier binding, so traffic follows the system default network
     * again. Below Lollipop there is nothing to undo.
     */
    void unbindProcessFromWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = getConnectivityManager();
            boolean status = connectivityManager.bindProcessToNetwork(null);
            Log.i(TAG, "Process unbound from network(API >= 23): " + status);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean status = ConnectivityManager.setProcessDefaultNetwork(null);
            Log.i(TAG, "Process unbound from network(API < 23): " + status);
        }
    }

    interface WifiScanCallback {
        void onScanCompleted(List<ScanResult> results);
    }

    interface WiFiEnvironmentCallback {
        void onWiFiEnvironmentGathered(List<WiFiNetwork> wiFiEnvironmentList);
    }
}
