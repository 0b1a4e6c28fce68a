package com.uxcam.datamodel;

/** Ends a data-class toString with a boolean value and a closing char. */
public final class DataModelUtils {
    private DataModelUtils() {}

    public static String appendBooleanAndChar(StringBuilder sb, boolean value, char close) {
        sb.append(value);
        sb.append(close);
        return sb.toString();
    }
}
