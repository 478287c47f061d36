/*
 * Name helpers used when mapping XML names to class and setter names: capitalize and uncapitalize
 * change only the first character, and isBuiltinType decides whether a type name counts as a
 * simple value.
 */
package com.calvitro.codec.serial;

public final class StringUtil {
  /**
   * An empty string makes charAt(0) throw StringIndexOutOfBoundsException.
   */
  public static String capitalize(String name) {
    return (new StringBuffer()).append(Character.toUpperCase(name.charAt(0)))
        .append(name.substring(1)).toString();
  }

  public static String uncapitalize(String name) {
    return (new StringBuffer()).append(Character.toLowerCase(name.charAt(0)))
        .append(name.substring(1)).toString();
  }

  public static boolean isBuiltinType(String typeName) {
    return (typeName.startsWith("java.lang.")
        || typeName.startsWith("String")
        || typeName.equals("int")
        || typeName.equals("boolean")
        || typeName.equals("byte")
        || typeName.equals("short")
        || typeName.equals("long")
        || typeName.equals("char")
        || typeName.equals("float")
        || typeName.equals("Date")
        || typeName.equals("double"));
  }

}
