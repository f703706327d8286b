/*
 * Builds a single Retrofit instance lazily and shares it. It runs over an OkHttp client with fixed
 * timeouts, body logging only when the app is debuggable, and a RetrofitInterceptor. The base URL
 * comes from a system property and falls back to the first constant.
 */
package com.pridalio.storyrbt.network;

import android.content.pm.ApplicationInfo;

import com.pridalio.storyrbt.ui.App;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {

    public static final String UCELL_BASE_URL = "https://service-one.example/api/v1/";
    public static final String BHUTAN_BASE_URL = "https://service-two.example/api/v1/";

    public static final String ROBI_BASE_URL = "https://203.0.113.10:9999/api/v1/";

    public static final String ROBI_PRODUCTION_BASE_URL = "https://service-three.example/api/v1/";

    /**
     * Stays null until the first getClient call assigns it.
     */
    public static OkHttpClient client;

    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
             // callTimeout caps the whole call, including connect, read and write, at two minutes,
             // even when each phase stays under its own limit.
             client = new OkHttpClient.Builder()
                    .callTimeout(2, TimeUnit.MINUTES)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new HttpLoggingInterceptor().setLevel((App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
                    .addInterceptor(new RetrofitInterceptor())

                    .build();
            // A base URL must end with a slash or Retrofit throws. The scalars converter is
            // registered first because converters are tried in order, so String and primitive
            // bodies are read as plain text before Gson sees them.
            retrofit = new Retrofit.Builder().baseUrl(System.getProperty("storyrbt.baseUrl", UCELL_BASE_URL)).client(client)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
        }
        return retrofit;
    }
}
