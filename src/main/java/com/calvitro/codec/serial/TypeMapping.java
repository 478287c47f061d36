/*
 * Translates type names between Java-side names and XML schema-style names through two fixed
 * lookup tables, and parses strings into boxed values of a given class. The single instance is
 * created lazily by getInstance, which locks on a Class object loaded by name and cached in a
 * static field, then checks again before constructing. Both tables are built by instance field
 * initializers, so they are filled before the constructor body runs.
 */
package com.calvitro.codec.serial;

import java.util.HashMap;
import java.util.Map;

public class TypeMapping {
  private static TypeMapping instance = null;
  private Map javaToXmlMap = createJavaToXmlMap();
  private Map xmlToJavaMap = createXmlToJavaMap();

  private TypeMapping() {
  }

  /**
   * Loading the lock class throws NoClassDefFoundError if it is absent, so no instance is ever
   * created in that case.
   */
  public static TypeMapping getInstance() {
    if (instance == null) {
      Class clz;
      if (cachedClass == null) {
        cachedClass = loadClass("com.calvitro.engine.xml.binding.DataMapping");
        clz = cachedClass;
      } else {
        clz = cachedClass;
      }
      synchronized (clz) {
        if (instance == null) {
          instance = new TypeMapping();
        }
      }
    }

    return instance;
  }

  /**
   * Matches on the class name so that primitive and wrapper classes both hit, e.g. int.class
   * ("int") and Integer.class ("java.lang.Integer") both give Integer.valueOf("42") = 42. An
   * unlisted class returns null, and a bad number throws NumberFormatException.
   */
  public static Object convertValue(String value, Class cls) {
    Object retv = null;
    String nm = cls.getName();
    if (nm.equals("java.lang.String")) {
      retv = value;
    } else if (nm.equals("int") || nm.equals("java.lang.Integer")) {
      retv = Integer.valueOf(value);
    } else if (nm.equals("long") || nm.equals("java.lang.Long")) {
      retv = Long.valueOf(value);
    } else if (nm.equals("float") || nm.equals("java.lang.Float")) {
      retv = Float.valueOf(value);
    } else if (nm.equals("double") || nm.equals("java.lang.Double")) {
      retv = Double.valueOf(value);
    } else if (nm.equals("boolean") || nm.equals("java.lang.Boolean")) {
      retv = Boolean.valueOf(value);
    } else if (nm.equals("short") || nm.equals("java.lang.Short")) {
      retv = Short.valueOf(value);
    } else if (nm.equals("byte") || nm.equals("java.lang.Byte")) {
      retv = Byte.valueOf(value);
    } else if (nm.equals("char") || nm.equals("java.lang.Character")) {
      // Only the first character is used; an empty value throws StringIndexOutOfBoundsException.
      retv = Character.valueOf(value.charAt(0));
    }

    return retv;
  }

  /**
   * Lookup is case-sensitive and returns null for an unknown name.
   */
  public String toJavaType(String xmlTypeNm) {
    return (String) xmlToJavaMap.get(xmlTypeNm);
  }

  public String toXmlType(String javaTypeNm) {
    return (String) javaToXmlMap.get(javaTypeNm);
  }

  private Map createJavaToXmlMap() {
    Map m = new HashMap();

    m.put("String", "string");
    m.put("boolean", "boolean");
    m.put("float", "float");
    m.put("double", "double");
    m.put("long", "long");
    m.put("int", "int");
    m.put("short", "short");
    m.put("byte", "byte");

    return m;
  }

  /**
   * Not the inverse of the Java table: "integer" and "int" both give "int", and "date" gives
   * "Date", which toXmlType maps back to null.
   */
  private Map createXmlToJavaMap() {
    Map m = new HashMap();

    m.put("string", "String");
    m.put("boolean", "boolean");
    m.put("float", "float");
    m.put("double", "double");
    m.put("integer", "int");
    m.put("long", "long");
    m.put("int", "int");
    m.put("short", "short");
    m.put("byte", "byte");
    m.put("date", "Date");

    return m;
  }
  static Class cachedClass;

  /**
   * Turns the checked ClassNotFoundException into an Error, keeping only its message.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
}
