/*
 * Builds the authenticated Retrofit client for the v1 API that the per-feature API classes use,
 * and gives the base URL for each API version. An interceptor reads the saved access token on
 * every call and adds it as an OAuth Authorization header, so a token saved after the client is
 * built is still used. Responses typed String are read as plain text and everything else goes
 * through a snake_case Gson, whose exclusion rules drop id fields unless they are marked to be
 * kept.
 */
package com.melvolor.autobud.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Access Point for the Drivian REST API (v1) using retrofit framework.
 */
public class DrivianRestApi {

    /**
     * The application context, so the instance does not keep an Activity alive.
     */
    private final Context context;
    /**
     * Reassigned inside the interceptor on each request; nothing else reads it.
     */
    private SharedPreferences loginInformation;
    private final Retrofit generator;

    /**
     * Taken from the autobud.api.url system property when set, otherwise the built-in default. It
     * must end with a slash so that the appended version paths form valid URLs.
     */
    private static final String API_BASE_URL = System.getProperty("autobud.api.url", "https://api.service-backend.example/");
    private static final String API_BASE_URL_V1 = API_BASE_URL + "api/v1/";
    private static final String API_BASE_URL_V2 = API_BASE_URL + "api/v2/";
    private static final String API_BASE_URL_V3 = API_BASE_URL + "api/v3/";

    public static String getApiBaseUrl() {
        if("release".equalsIgnoreCase("local")) {
            return "http://10.0.1.9:8000/";
        } else {
            return API_BASE_URL;
        }
    }
    public static String getApiBaseUrlV1() {
        if("release".equalsIgnoreCase("local")) {
            return "http://10.0.1.9:8000/api/v1/";
        } else {
            return API_BASE_URL_V1;
        }
    }
    public static String getApiBaseUrlV2() {
        if("release".equalsIgnoreCase("local")) {
            return "http://10.0.1.9:8000/api/v2/";
        } else {
            return API_BASE_URL_V2;
        }
    }
    public static String getApiBaseUrlV3() {
        if("release".equalsIgnoreCase("local")) {
            return "http://10.0.1.9:8000/api/v3/";
        } else {
            return API_BASE_URL_V3;
        }
    }

    private DrivianRestApi(Context context){
        this.context = context.getApplicationContext();
        // Adds the stored access token to every request
        Interceptor interceptorText = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Read on each request rather than once, so logins and logouts take effect without
                // rebuilding the client.
                loginInformation = DrivianRestApi.this.context.getSharedPreferences("loginInformation", Context.MODE_PRIVATE);
                String token = loginInformation.getString("accessToken", "");
                // header replaces any Authorization value the call already carries.
                Request authRequest = request.newBuilder()
                        .header("Authorization", "OAuth " + token)
                        .build();
                return chain.proceed(authRequest);
            }
        };

        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient clientText = new OkHttpClient.Builder() //already logs
                .addInterceptor(interceptorText)
                .addInterceptor(interceptor)
                .build();

        Gson gson = getGsonBuilder();

        // Retrofit tries converters in the order added. Scalars takes String bodies, such as the
        // replies to postComment and deleteMessage, and Gson handles everything else, including
        // request bodies like PostCommentBody.
        generator = new Retrofit.Builder()
                .baseUrl(getApiBaseUrlV1())
                .client(clientText)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

    }

    /**
    * Method to get an API Rest Manager instance.
     */
    public static DrivianRestApi getInstance(Context context){
        // Builds a new client on every call. Each API class shown calls this once, when its own
        // single instance is created.
        return new DrivianRestApi(context);
    }

    /**
     * Returns a new Gson with the same naming and exclusion rules the API calls use.
     */
    public static Gson getGsonBuilder() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .addSerializationExclusionStrategy(new ExcludeFromSerializationAnnotationExclusionStrategy())
                .addDeserializationExclusionStrategy(new ExcludeFromDeserializationAnnotationExclusionStrategy())
                .create();
    }

    public Retrofit getGenerator() {
        return generator;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface IncludeInSerialization {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface ExcludeFromSerialization {
    }

    private static class ExcludeFromSerializationAnnotationExclusionStrategy implements ExclusionStrategy {
        public boolean shouldSkipClass(Class<?> c) {
            return c.getAnnotation(ExcludeFromSerialization.class) != null;
        }

        public boolean shouldSkipField(FieldAttributes f) {
            // Precedence makes this (no IncludeInSerialization and named id) or
            // ExcludeFromSerialization. For example, FriendsApi.ChangeStatusBody with id 4 and
            // status 2 is sent as {"status":2}, and the id travels only in the URL path.
            return f.getAnnotation(IncludeInSerialization.class) == null &&
                    f.getName().equalsIgnoreCase("id") ||
                    f.getAnnotation(ExcludeFromSerialization.class) != null;
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface IncludeInDeserialization {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface ExcludeFromDeserialization {
    }

    private static class ExcludeFromDeserializationAnnotationExclusionStrategy implements ExclusionStrategy {
        public boolean shouldSkipClass(Class<?> c) {
            return c.getAnnotation(ExcludeFromDeserialization.class) != null;
        }

        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(ExcludeFromDeserialization.class) != null;
        }
    }

}
