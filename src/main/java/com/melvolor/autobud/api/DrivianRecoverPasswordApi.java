/*
 * Builds a Retrofit client for the v1 API that sends a token supplied by the caller, unchanged, as
 * the Authorization header of every request. Unlike the other clients it is not cached: each
 * constructor call builds a new OkHttp client and Retrofit instance bound to its token. Its Gson
 * uses snake_case names and the same exclusion rules as DrivianRestApi, but with its own
 * annotation types.
 */
package com.melvolor.autobud.api;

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

public class DrivianRecoverPasswordApi {

    private final Retrofit generator;

    /**
     * The interceptor captures the token, so sending a different token needs a new instance. The
     * token goes out without the OAuth prefix that DrivianRestApi adds.
     */
    public DrivianRecoverPasswordApi(final String token){
        // Sends the given token as Authorization header on every request
        Interceptor interceptorText = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                Request authRequest = request.newBuilder()
                        .header("Authorization", token)
                        .build();

                return chain.proceed(authRequest);
            }
        };

        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Added before the logger, so the logger receives the request with the Authorization
        // header already set.
        OkHttpClient clientText = new OkHttpClient.Builder() //already logs
                .addInterceptor(interceptorText)
                .addInterceptor(interceptor)
                .build();

        Gson gson = getGsonBuilder();

        generator = new Retrofit.Builder()
                .baseUrl(DrivianRestApi.getApiBaseUrlV1())
                .client(clientText)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

    }

    private static Gson getGsonBuilder() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .addSerializationExclusionStrategy(new ExcludeFromSerializationAnnotationExclusionStrategy())
                .addDeserializationExclusionStrategy(new ExcludeFromDeserializationAnnotationExclusionStrategy())
                .create();
    }

    public Retrofit getGenerator() {
        return generator;
    }

    /**
     * Lets a field named id be written despite the rule that drops id fields.
     */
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
            // && binds tighter than ||. A field named id is skipped unless it has
            // IncludeInSerialization, and ExcludeFromSerialization skips any field even when
            // IncludeInSerialization is also present. So an unannotated id is dropped, while an id
            // marked IncludeInSerialization is written.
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
            // No id rule applies when reading, so responses still fill id fields.
            return f.getAnnotation(ExcludeFromDeserialization.class) != null;
        }
    }

}
