package com.dynatrace.openkit.util.json.objects;

import java.util.Iterator;
import java.util.List;

/**
 * JSON array type representing an array of JSON elements, each defined as T extends {@link JSONValue}.
 */
public class JSONArrayValue extends JSONValue {

    /**
     * List containing the JSON elements of the array.
     */
    private final List<JSONValue> jsonValues;

    /**
     * Creates a new instance of this type, based on a given list of {@link JSONValue}.
     *
     * @param jsonValues List containing the array elements.
     */
    private JSONArrayValue(List<JSONValue> jsonValues) {
        // The list is kept by reference, so later changes by the caller show through this array.
        this.jsonValues = jsonValues;
    }

    /**
     * Creates a new instance of this type, based on a given list of {@link JSONValue}.
     *
     * @param jsonValues List containing the array elements.
     * @return The new instance - if provided parameter {@literal null} is returned instead.
     */
    public static JSONArrayValue fromList(List<JSONValue> jsonValues) {
        // A null list yields null rather than an empty array, so callers must check the result.
        return jsonValues == null ? null : new JSONArrayValue(jsonValues);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isArray() {
        return true;
    }

    /**
     * Returns the size of the array, defined by the number of elements of which this JSON array consists
     * of.
     *
     * @return The size of the JSON array.
     */
    public int size() {
        return jsonValues.size();
    }

    /**
     * Returns the array element at a given position.
     *
     * @param pos Position of the array element.
     * @return The element at the requested position.
     */
    public JSONValue get(int pos) {
        // Indexes outside 0..size()-1 fail as the underlying list does.
        return jsonValues.get(pos);
    }

    /**
     * Returns an iterator over all {@link JSONValue} of the JSON array.
     *
     * @return An iterator over all elements of this JSON array.
     */
    public Iterator<JSONValue> iterator() {
        // The iterator comes straight from the list. If that list supports remove(), calling it
        // changes this array.
        return jsonValues.iterator();
    }
}
