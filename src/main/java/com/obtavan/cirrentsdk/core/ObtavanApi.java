/*
 * Retrofit declaration of the cloud REST calls, whose implementation comes from
 * RetrofitClient.getObtavanApi(). Every method except sendProviderCredentials' path parts takes
 * the caller's token as the Authorization header. Requesters wrap each returned Call to run it.
 * Argument order differs between methods: some put the token first and others the path id first.
 * Callers passing two Strings must match each signature exactly, because swapped arguments still
 * compile.
 */
package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.DeviceStatusInfo;
import com.obtavan.cirrentsdk.net.model.UserActionStatus;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface ObtavanApi {

    /**
     * No body is sent; the explicit Content-Type header is declared anyway, as on the other
     * body-less PUTs.
     */
    @PUT("devices/bind")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> bindNewDevice(@Header("Authorization") String token);

    @PUT("environment")
    Call<ResponseBody> sendUserEnvironment(@Header("Authorization") String token, @Body UserEnvironment userEnvironment);

    /**
     * Token comes last here, after the app id and log payload.
     */
    @PUT("log/{appId}")
    Call<ResponseBody> sendLogs(@Path("appId") String appId, @Body LogData logData, @Header("Authorization") String token);

    /**
     * Returns the same DeviceDto as the filtered overload below.
     */
    @GET("devices")
    Call<DeviceDto> getNearDevices(@Header("Authorization") String token, @Query("ownerID") String ownerID);

    @GET("devices")
    Call<DeviceDto> getNearDevices(@Header("Authorization") String token,
                                   @Query("ownerID") String ownerId,
                                   @Query("uptime") Integer uptime,
                                   @Query("device_type") Integer deviceType,
                                   @Query("device_id") String deviceId,
                                   @Query("dub_key") String dubKey,
                                   @Query("page") Integer page,
                                   @Query("demo_devices") Boolean demoDevices);

    /**
     * The key fetched here is the same kind of value BluetoothService reads from the device over
     * BLE.
     */
    @GET("devices/{deviceId}/scd_public_key")
    Call<ScdPublicKey> getScdPublicKey(@Header("Authorization") String token, @Path("deviceId") String deviceId);

    /**
     * deviceId comes before the token, the reverse of getScdPublicKey.
     */
    @PUT("devices/{deviceId}/private_network")
    Call<List<String>> sendPrivateCredentials(@Path("deviceId") String deviceId,
                                              @Header("Authorization") String token,
                                              @Body List<PrivateNetworkInfo> networks);

    /**
     * Sends no body; the provider is chosen entirely through the path segments.
     */
    @PUT("devices/{deviceId}/owner/{appId}/provider_private_network/{providerUuid}")
    @Headers("Content-Type: application/json")
    Call<List<String>> sendProviderCredentials(@Path("deviceId") String deviceId,
                                               @Path("appId") String appId,
                                               @Path("providerUuid") String providerUuid,
                                               @Header("Authorization") String token);

    @HTTP(method = "DELETE", path = "devices/{deviceId}/private_network", hasBody = true)
    @Headers("Content-Type: application/json")
    Call<ResponseBody> deleteDeviceKnownNetwork(@Path("deviceId") String deviceId,
                                                @Header("Authorization") String token,
                                                @Body DeviceKnownNetwork networkInfo);

    /**
     * Token first, then deviceId, whereas getDeviceStatus below takes them in the opposite order.
     */
    @GET("devices/{deviceId}/user_action_performed")
    Call<UserActionStatus> getUserActionStatus(@Header("Authorization") String token, @Path("deviceId") String deviceId);

    @GET("devices/{deviceId}/status")
    Call<DeviceStatusInfo> getDeviceStatus(@Path("deviceId") String deviceId, @Header("Authorization") String token);

    @PUT("devices/{deviceId}/identify_yourself")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> identifyDevice(@Path("deviceId") String deviceId, @Header("Authorization") String token);

    @PUT("devices/{deviceId}/reset")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> resetDevice(@Path("deviceId") String deviceId, @Header("Authorization") String token);

    @PUT("devices/{deviceId}/product_action")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> performAction(@Path("deviceId") String deviceId, @Header("Authorization") String token, @Body ProductAction body);
}
