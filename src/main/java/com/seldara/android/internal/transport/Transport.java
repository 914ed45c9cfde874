package com.seldara.android.internal.transport;

import android.content.Context;

import com.seldara.android.internal.SeldaRaRuntime;
import com.seldara.android.internal.SeldaRaSdk;
import com.seldara.android.internal.SessionIdProvider;
import com.seldara.android.internal.data.Data;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.data.SessionStartAction;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The SDK's HTTP calls to the SeldaRa servers.
 */
public final class Transport {
    /**
     * Setting: a base URL such as http://127.0.0.1:8091 that takes the place of the SeldaRa hosts.
     * Without it the URLs stay as written.
     */
    public static final String HOST_PROPERTY = "seldara.server";
    private static final String BASE_URL = "https://api.seldara.com/";
    private static final String OFFERWALL_URL = "https://adunits.seldara.com/wall";

    private final Context mContext;
    private final SessionIdProvider mSessionIdProvider;
    private final String mAppId;
    private final Map<String, String> mOptionalFields = new ConcurrentHashMap<>();
    private final OkHttpClient mClient = new OkHttpClient();
    private final Service mService;
    private volatile Interceptor mHttpInterceptor;

    public Transport(Context context, SessionIdProvider sessionIdProvider, String appId) {
        mContext = context.getApplicationContext();
        mSessionIdProvider = sessionIdProvider;
        mAppId = appId;
        OkHttpClient apiClient = mClient.newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(withCommonParameters(chain.request().url().newBuilder()).build())
                        .build()))
                .addInterceptor(chain -> {
                    Interceptor interceptor = mHttpInterceptor;
                    return interceptor != null ? interceptor.intercept(chain)
                            : chain.proceed(chain.request());
                })
                .build();
        mService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(apiClient)
                .addConverterFactory(new JsonConverterFactory())
                .build()
                .create(Service.class);
    }

    /**
     * Points a SeldaRa URL at the host the setting names, if it names one.
     */
    private static HttpUrl.Builder localized(HttpUrl url) {
        HttpUrl.Builder builder = url.newBuilder();
        String server = System.getProperty(HOST_PROPERTY);
        if (server != null && !server.isEmpty() && url.host().endsWith("seldara.com")) {
            HttpUrl local = HttpUrl.get(server);
            builder.scheme(local.scheme()).host(local.host()).port(local.port());
        }
        return builder;
    }

    private HttpUrl.Builder withCommonParameters(HttpUrl.Builder url) {
        HttpUrl.Builder builder = localized(url.build());
        SeldaRaRuntime runtime = SeldaRaRuntime.get(mContext);
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("appid", mAppId);
        parameters.put("session_id", mSessionIdProvider.getSessionId());
        parameters.putAll(mOptionalFields);
        parameters.put("platform", "android");
        parameters.put("device_id", runtime.getDeviceId());
        parameters.put("package", runtime.packageName);
        parameters.put("version_code", runtime.versionCode);
        parameters.put("version_name", runtime.versionName);
        parameters.put("display_width", String.valueOf(runtime.displayWidth));
        parameters.put("display_height", String.valueOf(runtime.displayHeight));
        parameters.put("display_density", String.valueOf((int) runtime.displayDensity));
        parameters.put("carrier", runtime.getCarrierName());
        parameters.put("timezone", runtime.getTimeZone());
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            builder.setQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder;
    }

    public String getBaseUrl() {
        return localized(HttpUrl.get(BASE_URL)).build().toString();
    }

    public Service getRetrofitService() {
        return mService;
    }

    public void setHttpInterceptor(Interceptor interceptor) {
        mHttpInterceptor = interceptor;
    }

    public void setOptionalFields(Map<String, String> optionalFields) {
        mOptionalFields.clear();
        for (Map.Entry<String, String> field : optionalFields.entrySet()) {
            if (field.getValue() != null) {
                mOptionalFields.put(field.getKey(), field.getValue());
            }
        }
    }

    public boolean hasOptionalField(String name) {
        return mOptionalFields.containsKey(name);
    }

    /**
     * Requests an offer's tracking URL in the background, following its redirects, so the click
     * is counted.
     */
    public void followRedirects(String url) {
        Request request = new Request.Builder().url(localized(HttpUrl.get(url)).build()).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SeldaRaSdk.logError("Could not track offer click " + url, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * The address of the offerwall page for this player and salt.
     */
    public String getOfferwallUrl(String salt) {
        return withCommonParameters(HttpUrl.get(OFFERWALL_URL).newBuilder())
                .setQueryParameter("salt", salt)
                .build()
                .toString();
    }

    public interface Service {
        @GET("session")
        retrofit2.Call<SeldaRaResponse<SessionStartAction>> trackSession();

        @GET("checkforoffercompletion")
        retrofit2.Call<SeldaRaResponse<SeldaRaAction.Reward>> checkOfferwallCompletion(
                @Query("salt") String salt);

        @POST("offerwall_open")
        retrofit2.Call<Void> trackOfferwallOpen();
    }

    /**
     * Reads reply bodies with the SDK's JSON mapper.
     */
    private static final class JsonConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                Retrofit retrofit) {
            final JsonAdapter<?> adapter = Data.jsonParser().adapter(type);
            return body -> {
                try (ResponseBody closing = body) {
                    return adapter.fromJson(closing.source());
                }
            };
        }
    }
}
