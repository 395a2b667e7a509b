/*
 * Thin Gson wrappers that convert objects to and from JSON with a new default Gson per call.
 */
package com.dalmetix.wallet.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class JsonUtil {


    public static <T> T fromJson(String json, Class<T> classOfT) {
        return new Gson().fromJson(json, classOfT);
    }

    public static String toJsonNoHtmlEscape(Map map) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(map);
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
