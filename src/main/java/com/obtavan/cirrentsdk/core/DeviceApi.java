package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.net.model.SoftApDeviceStatus;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * None of these calls take an Authorization header, unlike ObtavanApi.
 */
interface DeviceApi {
    @GET("status")
    Call<SoftApDeviceStatus> getSoftApDeviceStatus();
    @GET("device_info")
    Call<SoftApDeviceInfo> getSoftApDeviceInfo();
    /**
     * Posts the same PrivateNetworkInfo list type as ObtavanApi.sendPrivateCredentials.
     */
    @POST("private_network")
    Call<ResponseBody> sendPrivateCredentialsViaSoftAp (@Body List<PrivateNetworkInfo> networks);
}
