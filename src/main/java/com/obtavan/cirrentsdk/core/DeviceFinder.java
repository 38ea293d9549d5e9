/*
 * Finds devices near the phone. It first checks that Wi-Fi is on, then uploads the user's
 * environment when one is due, and only after that requests the device list and hands it to the
 * callback. The timestamp and access point of the last successful upload are static, so they are
 * shared by every instance. An upload is due when 15 minutes have passed or the phone is on a
 * different SSID/BSSID. Which constructor is used decides whether the device request carries the
 * extra filter parameters. cancel() only withdraws an environment upload that has been scheduled
 * but has not run yet.
 */
package com.obtavan.cirrentsdk.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.LocationService;
import com.obtavan.cirrentsdk.net.model.Device;
import com.obtavan.cirrentsdk.net.model.UserLocation;

import java.util.List;

import okhttp3.ResponseBody;

class DeviceFinder implements Cancelable {
    /**
     * Static, so it is shared across all finders. Its starting value of 0 makes the first search
     * in the process always upload, because the current time minus 0 is at least 900000.
     */
    private static long lastEnvSendingMillis = 0;
    /**
     * Recorded only after a successful upload, together with lastSsid, and compared in
     * isConnectedToAnotherAp. Both stay null until the first success.
     */
    private static String lastBssid;
    private static String lastSsid;

    private Context context;
    private String searchToken;
    private UserEnvironment userEnvironment;
    private ObtavanService.DeviceInfoCallback callback;
    private CommonErrorCallback errorCallback;
    private CancelQueue cancelQueue;
    private LogService logService;
    private Handler handler;
    private Runnable runnable;

    private ObtavanProgressView progressView;

    private String deviceId;
    private String dubKey;
    private Integer page;
    private Integer uptime;
    private Integer deviceType;
    /**
     * Left false by the short constructor and set true by the long one. requestDevicesList uses it
     * to choose between findDevices and findSpecificDevices.
     */
    private boolean extendedSearchShouldBeUsed;
    private Boolean demoDevices;

    /**
     * Constructor for an unfiltered search: the filter fields stay null and the plain device
     * request is used.
     */
    DeviceFinder(Context context, String searchToken, ObtavanService.DeviceInfoCallback callback, CommonErrorCallback errorCallback,
                 UserEnvironment userEnvironment, ObtavanProgressView progressView, CancelQueue cancelQueue) {
        this.context = context;
        this.searchToken = searchToken;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.userEnvironment = userEnvironment;
        this.progressView = progressView;
        this.cancelQueue = cancelQueue;
        logService = LogService.getLogService();
    }

    /**
     * Constructor for a filtered search: the given values are passed as-is to the extended device
     * request, and any of them may be null.
     */
    DeviceFinder(Context context, String searchToken, Integer uptime, Integer deviceType,
                 String deviceId, String dubKey, Integer page, Boolean demoDevices,
                 ObtavanService.DeviceInfoCallback callback, CommonErrorCallback errorCallback,
                 UserEnvironment userEnvironment, ObtavanProgressView progressView, CancelQueue cancelQueue) {
        this.context = context;
        this.searchToken = searchToken;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.userEnvironment = userEnvironment;
        this.progressView = progressView;
        this.cancelQueue = cancelQueue;

        this.uptime = uptime;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.dubKey = dubKey;
        this.page = page;
        this.demoDevices = demoDevices;

        logService = LogService.getLogService();
        extendedSearchShouldBeUsed = true;
    }

    /**
     * Returns itself so the caller can cancel a scheduled upload. When Wi-Fi is off, only
     * onWifiDisabled is called and no request is made.
     */
    Cancelable findNearbyDevices() {
        NetUtils netUtils = new NetUtils(context);
        boolean isWifiEnabled = netUtils.isWifiEnabled();
        if (!isWifiEnabled) {
            callback.onWifiDisabled();
        } else {
            sendEnvironment();
        }
        return this;
    }

    /**
     * When an upload is due, the device list is requested from the upload's success callback, so
     * the environment always reaches the server before the search. Otherwise the list is requested
     * at once.
     */
    private void sendEnvironment() {
        logService.addLog(context, LogEvent.DEBUG, "Starting to check environment");
        if (userEnvironment == null) {
            Log.e("DEVICE_FINDER", "Environment gathering hasn't been initialized. UserEnvironment == null");
            logService.addLog(context, LogEvent.DEBUG, "Can't send environment because environment gathering hasn't been initialized");
            callback.onEnvironmentGatheringNotInitialized();
            return;
        }
        if (timeToResendEnvironment()) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one. It is kept in a field so cancel() can remove the posted
            // runnable.
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    putEnvironment();
                }
            };
            if (userEnvironment.isEnvironmentReady()) {
                handler.post(runnable); //environment is ready, send it right away
            } else {
                // The upload is not skipped if the environment is still not ready after the delay:
                // whatever has been gathered by then is sent.
                handler.postDelayed(runnable, 10000); //otherwise send it once after 10 seconds
            }
        } else {
            requestDevicesList();
        }
    }

    private void putEnvironment() {
        final String token = NetUtils.addBearerPrefix(searchToken);
        // The refreshed environment returned here is what gets sent and what supplies the
        // SSID/BSSID recorded on success.
        final UserEnvironment updatedEnvironment = userEnvironment.updateLocation();
        logService.addLog(context, LogEvent.LOCATION, buildLocationDetails(updatedEnvironment.getLocation()));
        logService.addLog(context, LogEvent.DEBUG, "Sending environment");
        new EnvironmentRequester(token, updatedEnvironment) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                logService.addLog(context, LogEvent.DEBUG, "Environment has been successfully sent");
                // The time and access point are updated only on success, so a failed upload leaves
                // a resend due on the next search.
                lastEnvSendingMillis = System.currentTimeMillis();
                lastSsid = updatedEnvironment.getSsid();
                lastBssid = updatedEnvironment.getBssid();
                // Location updates are stopped only after the location has reached the server.
                LocationService.stopLocationService();
                requestDevicesList();
            }

            @Override
            protected boolean onTokenExpired() {
                callback.onTokenExpired();
                return true;
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * The bearer prefix is added to the raw search token for every request.
     */
    private void requestDevicesList() {
        final String token = NetUtils.addBearerPrefix(searchToken);
        logService.addLog(context, LogEvent.SEARCH_START, "Starting to search devices");
        if(extendedSearchShouldBeUsed) {
            findSpecificDevices(token);
        } else {
            findDevices(token);
        }
    }

    private void findDevices(String token) {
        logService.addLog(context, LogEvent.DEBUG, String.format("Finding devices; appId=%s",
                userEnvironment.getAppID()));
        new DeviceRequester(token, userEnvironment.getAppID()) {
            @Override
            public void onSuccess(DeviceDto deviceDto) {
                extractDevices(deviceDto);
            }

            @Override
            protected boolean onTokenExpired() {
                callback.onTokenExpired();
                return true;
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    private void findSpecificDevices(String token) {
        logService.addLog(context, LogEvent.DEBUG, String.format("Finding devices; " +
                "appId=%s;uptime=%s;deviceType=%s;deviceId=%s;dubKey=%s;page=%s;demoDevices=%s;",
                userEnvironment.getAppID(), uptime, deviceType, deviceId, dubKey, page, demoDevices));
        new DeviceRequester(token, userEnvironment.getAppID(),
                uptime, deviceType, deviceId, dubKey, page, demoDevices) {
            @Override
            public void onSuccess(DeviceDto deviceDto) {
                extractDevices(deviceDto);
            }

            @Override
            protected boolean onTokenExpired() {
                callback.onTokenExpired();
                return true;
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Device ids are logged and the collected logs are sent with the search token before the list
     * is delivered, so the log upload starts no matter what the callback does.
     */
    private void extractDevices(DeviceDto deviceDto) {
        List<Device> devices = deviceDto.getDevices();
        logService.addLog(context, LogEvent.DEVICES_RECEIVED, getDevicesIds(devices));
        logService.sendLogs(context, userEnvironment.getAppID(), searchToken);
        callback.onDevicesFound(devices);
    }

    /**
     * For example, latitude 1.5 and longitude 2.0 give "Lat=1.5;long=2.0;".
     */
    private String buildLocationDetails(UserLocation location) {
        return "Lat=" + location.getLatitude() + ";" + "long=" + location.getLongitude() + ";";
    }

    /**
     * For ids "a" and "b" this gives "id=a;id=b;"; an empty list gives "".
     */
    private String getDevicesIds(List<Device> devices) {
        StringBuilder sb = new StringBuilder();
        for (Device d : devices) {
            sb.append("id=").append(d.getDeviceId()).append(";");
        }
        return sb.toString();
    }

    /**
     * The handler is null until sendEnvironment schedules an upload, and then nothing is removed.
     * Requests already handed to doRequest are not touched here.
     */
    @Override
    public void cancel() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }


    /**
     * Example: a last upload 600000 ms ago on the same access point gives false on the first test
     * and false on the second, so the upload is skipped.
     */
    private boolean timeToResendEnvironment() {
        return System.currentTimeMillis() - lastEnvSendingMillis >= 900000  //15 minutes
                || isConnectedToAnotherAp();
    }

    /**
     * If either current value is null, the phone counts as still on the same access point. Before
     * any successful upload lastBssid is null, so a non-null current BSSID returns true.
     */
    private boolean isConnectedToAnotherAp() {
        String curBssid = userEnvironment.getBssid();
        String curSsid = userEnvironment.getSsid();

        if (curSsid != null && curBssid != null) {
            return !curBssid.equals(lastBssid) || !curSsid.equals(lastSsid);
        }

        return false;
    }
}
