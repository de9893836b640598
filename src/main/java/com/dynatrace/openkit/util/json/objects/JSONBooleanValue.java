package com.dynatrace.openkit.util.json.objects;

/**
 * JSON element of boolean type.
 * <p>
 *     Only two instances can exist - one for the value {@literal true} and one for the value {@literal false}.
 * </p>
 */
public class JSONBooleanValue extends JSONValue {

    /**
     * Readymade instance of {@literal true}.
     */
    public static final JSONBooleanValue TRUE = new JSONBooleanValue(true);

    /**
     * Readymade instance of {@literal false}.
     */
    public static final JSONBooleanValue FALSE = new JSONBooleanValue(false);

    /**
     * Actual value of the type.
     */
    private final boolean value;

    /**
     * Creates a new instance of this type, for a given boolean value.
     *
     * @param value The boolean value this type represents.
     */
    private JSONBooleanValue(boolean value) {
        // Only reached for TRUE and FALSE, since the constructor is private.
        this.value = value;
    }

    /**
     * Returns the readymade instance for the given value.
     * <p>
     *     No new instances are ever created.
     * </p>
     *
     * @param value The boolean value for the requested instance.
     * @return The readymade instance for either {@literal true} or {@literal false} boolean value.
     */
    public static JSONBooleanValue fromValue(boolean value) {
        // The result is always one of the two shared instances, so comparing by identity with TRUE
        // or FALSE is valid.
        return value ? TRUE : FALSE;
    }

    /**
     * Returns the readymade instance for the given string representation.
     *
     * @param booleanLiteral The boolean value representation for the requested instance.
     * @return The readymade instance for either {@literal true} or {@literal false} boolean value. Returns
     * {@literal null} if the requested value does not represent a valid boolean value.
     */
    public static JSONBooleanValue fromLiteral(String booleanLiteral) {
        // Null input is treated like any unrecognised literal and yields null.
        if (booleanLiteral == null) {
            return null;
        }
        // Matching is exact and case-sensitive, so "True" or " true" falls through to null.
        if (booleanLiteral.equals("true")) {
            return TRUE;
        }
        if (booleanLiteral.equals("false")) {
            return FALSE;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBoolean() {
        return true;
    }

    /**
     * Returns the boolean value represented by this JSON element.
     *
     * @return The true value of this JSON element.
     */
    public boolean getValue() {
        return value;
    }
}
