package com.calvitro.common.xml.binding;

/**
 * <p>Title: TextUtil</p>
 */
public final class TextUtil {

    public TextUtil() {
    }

    public static String capitalize(String str) {
        return new StringBuffer().append(Character.toUpperCase(str.charAt(0)))
                .append(str.substring(1)).toString();
    }

    public static String uncapitalize(String str) {
        return new StringBuffer().append(Character.toLowerCase(str.charAt(0)))
                .append(str.substring(1)).toString();

    }

    public static boolean isBasicType(String name) {
        if (name.startsWith("java.lang.") || name.startsWith("String") ||
            name.equals("int") ||
            name.equals("boolean") ||
            name.equals("byte") ||
            name.equals("short") ||
            name.equals("long") ||
            name.equals("char") ||
            name.equals("float") ||
            name.equals("Date") ||
            name.equals("double")) {
            return true;
        }
        return false;
    }

}
