/*
 * Builds one shared Retrofit client for the v1 API whose requests carry a JSON Content-Type and no
 * Authorization header. Its Gson reads and writes snake_case field names and drops fields through
 * the nested exclusion strategies, which recognise only this class's own annotation types. Callers
 * get the generator from getInstance and create their service interfaces from it.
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

public class DrivianLoginApi {

    private final Retrofit generator;

    private static DrivianLoginApi api;

    private DrivianLoginApi(){
        // Sets the JSON content type on every request
        Interceptor interceptorText = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                Request jsonRequest = request.newBuilder()
                        .header("Content-Type", "application/json")
                        .build();

                return chain.proceed(jsonRequest);
            }
        };

        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Interceptors run in the order added, so the logger receives the request after the
        // Content-Type header is set.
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
    
    public static DrivianLoginApi getInstance(){
        if (api == null){
            api = new DrivianLoginApi();
        }
        return api;
    }

    /**
     * Field names map from camelCase to lower_case_with_underscores in both directions, e.g.
     * inviteeId becomes invitee_id.
     */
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
     * Marks a field that this class's Gson never writes. Annotations with the same name in the
     * other API classes are separate types and are not recognised here.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface ExcludeFromSerialization {
    }

    private static class ExcludeFromSerializationAnnotationExclusionStrategy implements ExclusionStrategy {
        public boolean shouldSkipClass(Class<?> c) {
            return c.getAnnotation(ExcludeFromSerialization.class) != null;
        }

        public boolean shouldSkipField(FieldAttributes f) {
            // A field named id, in any letter case, is never written. For example, a body with id
            // 5 and status 2 becomes {"status":2}. Fields with the annotation are dropped as well.
            return f.getName().equalsIgnoreCase("id") ||
                    f.getAnnotation(ExcludeFromSerialization.class) != null;
        }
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
            // Reading drops only fields with this class's ExcludeFromDeserialization annotation,
            // so unlike writing, an id field is still filled from responses.
            return f.getAnnotation(ExcludeFromDeserialization.class) != null;
        }
    }
}
