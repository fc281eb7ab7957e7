/*
 * Creates a new Gson that maps camelCase field names to lower_case_with_underscores JSON keys, for
 * example userId to user_id.
 */
package com.melvolor.autobud.helpers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SerializationHelper {
    public static Gson getGsonBuilder(){
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

}
