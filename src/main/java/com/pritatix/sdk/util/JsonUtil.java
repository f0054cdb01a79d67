/*
 * Keeps one shared Gson instance behind a singleton and uses it to turn objects into JSON text and
 * back; a parse failure becomes a null result instead of an exception.
 */
package com.pritatix.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {
    private static final JsonUtil INSTANCE = new JsonUtil();
    private final Gson gson = new Gson();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Null when the text is empty or doesn't parse as that class.
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
