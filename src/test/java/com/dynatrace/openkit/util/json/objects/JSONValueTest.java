/*
 * Checks the factories and type queries of the JSON value classes, including how the factories
 * treat null and case.
 */
package com.dynatrace.openkit.util.json.objects;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSONValueTest {

    @Test
    void nullInputsAndLiteralsFollowTheirRules() {
        // Null collections give null, not an empty value.
        assertNull(JSONArrayValue.fromList(null));
        assertNull(JSONObjectValue.fromMap(null));
        assertSame(JSONBooleanValue.TRUE, JSONBooleanValue.fromLiteral("true"));
        assertSame(JSONBooleanValue.FALSE, JSONBooleanValue.fromLiteral("false"));
        // Literal parsing is case-sensitive: only true and false map to the shared TRUE and FALSE
        // instances, and both True and null give null.
        assertNull(JSONBooleanValue.fromLiteral("True"));
        assertNull(JSONBooleanValue.fromLiteral(null));

        JSONValue array = JSONArrayValue.fromList(List.of(JSONNullValue.NULL));
        JSONValue object = JSONObjectValue.fromMap(Map.of("flag", JSONBooleanValue.fromValue(true)));
        // An array and an object answer true only for their own query and false for the other
        // three.
        assertTrue(array.isArray() && !array.isObject() && !array.isNull() && !array.isBoolean());
        assertTrue(object.isObject() && !object.isArray() && !object.isNull() && !object.isBoolean());
        assertTrue(JSONNullValue.NULL.isNull() && !JSONNullValue.NULL.isBoolean());
        assertTrue(JSONBooleanValue.FALSE.isBoolean() && !JSONBooleanValue.FALSE.isNull());
        assertFalse(JSONBooleanValue.FALSE.getValue());
    }
}
