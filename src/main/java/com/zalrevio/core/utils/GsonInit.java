/*
 * Converts between org.json values and model classes by round-tripping through JSON text with one
 * shared Gson instance, which is thread-safe and can be reused from any caller.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON between the page's org.json values and the app's classes, through one Gson.
 */
public class GsonInit {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    /**
     * A null object gives null.
     */
    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        return json == null ? null : GSON.fromJson(json.toString(), clazz);
    }

    /**
     * A null array gives an empty list.
     */
    public static <T> List<T> toList(JSONArray array, Class<T> clazz) {
        ArrayList<T> list = new ArrayList<>();
        if (array != null) {
            // Each element is converted with the concrete class, because asking Gson for a plain
            // List would give maps instead of T through type erasure.
            JsonArray items = JsonParser.parseString(array.toString()).getAsJsonArray();
            for (int i = 0; i < items.size(); i++) {
                list.add(GSON.fromJson(items.get(i), clazz));
            }
        }
        return list;
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static JSONObject toJSONObject(Object object) throws JSONException {
        // Throws JSONException when the object does not serialize to a JSON object; for example, a
        // String gives "\"abc\"" and null gives "null".
        return new JSONObject(toJson(object));
    }

    public static JSONArray toJSONArray(Object object) throws JSONException {
        return new JSONArray(toJson(object));
    }

}
