/*
 * Builds Retrofit clients for the cloud API and for a device's local HTTP server, both using Gson
 * and the same OkHttp timeout and logging setup.
 */
package com.obtavan.cirrentsdk.core;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitClient {
    private static final String BASE_OBTAVAN_URL = "https://app.wifi-cloud.example/2016-01/";

    private static ObtavanApi obtavanApi;

    /**
     * The client is created on the first call and reused afterwards, so the obtavan.cloud.url
     * property is read only once. Like the default, an override must end with a slash, or Retrofit
     * rejects it.
     */
    static ObtavanApi getObtavanApi() {
        if (obtavanApi == null) {
            OkHttpClient client = getHttpClientWithInterceptor();
            obtavanApi = new Retrofit.Builder()
                    .baseUrl(System.getProperty("obtavan.cloud.url", BASE_OBTAVAN_URL))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ObtavanApi.class);
        }
        return obtavanApi;
    }

    static DeviceApi getDeviceApi(String ip, int port) {
        String baseDeviceUrl = "http://" + ip + ":" + port + "/";
        OkHttpClient client = getHttpClientWithInterceptor();
        return new Retrofit.Builder()
                .baseUrl(baseDeviceUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DeviceApi.class);
    }

    @NonNull
    private static OkHttpClient getHttpClientWithInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Request bodies carry network keys, so only request lines are logged
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        return new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();
    }
}
