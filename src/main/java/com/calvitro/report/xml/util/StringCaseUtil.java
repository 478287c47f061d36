/*
 * Small string helpers for bean property handling: changing the case of the first character and
 * testing whether a type name counts as a basic Java type.
 */
package com.calvitro.report.xml.util;

public final class StringCaseUtil {
	/**
     * Capitalize a java bean property name.
     */
    public static String capitalize(String s) {
        // Throws for null or an empty string, since charAt(0) needs at least one character; "name"
        // gives "Name".
        return new StringBuffer().append(Character.toUpperCase(s.charAt(0)))
                .append(s.substring(1)).toString();
    }
	public static String uncapitalize(String s) {
        return new StringBuffer().append(Character.toLowerCase(s.charAt(0)))
                .append(s.substring(1)).toString();
    }

    /**
     * Matching is by prefix or exact name, so "java.lang.Integer", "StringBuffer" and "Date" count
     * as basic, while "java.util.Date" does not.
     */
    public static boolean isJavaBasicType(String javaTypeName) {
        return javaTypeName.startsWith("java.lang.")
                || javaTypeName.startsWith("String")
                || javaTypeName.equals("int") || javaTypeName.equals("boolean")
                || javaTypeName.equals("byte") || javaTypeName.equals("short")
                || javaTypeName.equals("long") || javaTypeName.equals("char")
                || javaTypeName.equals("float") || javaTypeName.equals("Date")
                || javaTypeName.equals("double");
    }

}
