/*
 * The JSON null element; NULL is the only instance, since the constructor is private.
 */
package com.dynatrace.openkit.util.json.objects;

public class JSONNullValue extends JSONValue {

    public static final JSONNullValue NULL = new JSONNullValue();

    private JSONNullValue() {}

    @Override
    public boolean isNull() {
        return true;
    }
}
