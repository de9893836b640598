/*
 * Wraps a string-keyed map of JSON values as a JSON object, with each accessor reading through to
 * that map. The map is kept by reference, so later changes to it show through.
 */
package com.dynatrace.openkit.util.json.objects;

import java.util.Map;
import java.util.Set;

public class JSONObjectValue extends JSONValue {

    private final Map<String, JSONValue> jsonObjectMap;

    private JSONObjectValue(Map<String, JSONValue> jsonObjectMap) {
        this.jsonObjectMap = jsonObjectMap;
    }

    public static JSONObjectValue fromMap(Map<String, JSONValue> jsonObjectMap) {
        // A null map gives null rather than an empty object.
        return jsonObjectMap == null ? null : new JSONObjectValue(jsonObjectMap);
    }

    @Override
    public boolean isObject() {
        return true;
    }

    public Set<String> keySet() {
        return jsonObjectMap.keySet();
    }

    public int size() {
        return jsonObjectMap.size();
    }

    public boolean containsKey(String key) {
        return jsonObjectMap.containsKey(key);
    }

    /**
     * Returns null for a missing key; containsKey tells a missing key apart from one mapped to
     * null.
     */
    public JSONValue get(String key) {
        return jsonObjectMap.get(key);
    }
}
