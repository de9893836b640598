/*
 * Subclasses override the query for their own kind; JSONValueTest checks that each kind answers
 * true only for its own query.
 */
package com.dynatrace.openkit.util.json.objects;

/**
 * Base class of all JSON values. Each query answers false unless the subclass overrides it.
 */
public abstract class JSONValue {

    public boolean isNull() {
        return false;
    }

    public boolean isBoolean() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    public boolean isObject() {
        return false;
    }
}
