/*
 * Null-tolerant getters built on org.json's opt methods, each with a fallback the caller supplies.
 */
package com.dalrotor.scannertool.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value from a JSONObject, giving the default when the key is missing or of another type.
 */
public class JsonUtil {

    public static JSONObject getJSONObject(JSONObject json, String key, JSONObject defaultValue) {
        // optJSONObject returns null both when the key is missing and when its value is not an
        // object.
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : defaultValue;
    }

    public static JSONArray getJSONArray(JSONObject json, String key, JSONArray defaultValue) {
        JSONArray value = json.optJSONArray(key);
        return value != null ? value : defaultValue;
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        // optInt also coerces numbers and numeric strings: 5.9 gives 5 and "7" gives 7.
        return json.optInt(key, defaultValue);
    }
}
