package com.calvitro.maxreports.mapping.data;

public final class TextUtils {

    /**
     * Capitalizes the first letter of a string.
     */
    public static String capitalize(String str) {
        // Throws for an empty string because of charAt(0), and for null, so callers must pass at
        // least one character.
        return new StringBuffer().append(Character.toUpperCase(str.charAt(0))).append(str.substring(1)).toString();
    }

    /**
     * Lower-cases the first letter of a string.
     */
    public static String decapitalize(String str) {
        // Same precondition as capitalize: the input must be non-null and non-empty.
        return new StringBuffer().append(Character.toLowerCase(str.charAt(0))).append(str.substring(1)).toString();
    }

    /**
     * Tells whether the given type name denotes a primitive, a java.lang type, a String or a Date.
     */
    public static boolean isSimpleType(String s) {
        // "java.lang." and "String" match as prefixes, the others only as exact names, so
        // "java.util.Date" does not count as simple.
        return (s.startsWith("java.lang.")
                || s.startsWith("String")
                || s.equals("int")
                || s.equals("boolean")
                || s.equals("byte")
                || s.equals("short")
                || s.equals("long")
                || s.equals("char")
                || s.equals("float")
                || s.equals("Date")
                || s.equals("double")
        );
    }
}
