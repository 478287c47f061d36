package com.calvitro.app.util.text;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps type names between Java and XML and converts string values to objects
 * of a given type.
 */
public class TypeMapping
{
    //~ Static fields/initializers

    private static TypeMapping instance = null;
    /**
     * Cached after the first lookup so later calls skip Class.forName; it is only read for its
     * monitor.
     */
    static Class               bindingClass;

    //~ Instance fields

    /** Java type name to XML type name. */
    private Map javaToXmlTypes = createJavaToXmlMap();

    /** XML type name to Java type name. */
    private Map xmlToJavaTypes = createXmlToJavaMap();

    //~ Constructors

    private TypeMapping() {
    }

    /** Returns the shared instance, created under the lock of the DataMapping class. */
    public static TypeMapping getInstance() {
        Class cls;

        // If DataMapping cannot be loaded, loadClass throws NoClassDefFoundError and no instance
        // is ever created.
        if (instance == null) {
            if (bindingClass == null) {
                cls = loadClass("com.calvitro.engine.xml.binding.DataMapping");
                bindingClass = cls;
            } else {
                cls = bindingClass;
            }

            // The lock is DataMapping's class object, so any code synchronizing on that class
            // shares this monitor.
            synchronized (cls) {
                if (instance == null) {
                    instance = new TypeMapping();
                }
            }
        }

        return instance;
    }

    //~ Methods

    /** Converts a string value to the given type; returns null for unsupported types. */
    public static Object convertValue(String val, Class type) {
        Object   result   = null;
        // A null type throws NullPointerException here. Primitive and wrapper classes both match,
        // so int.class and Integer.class give the same boxed result.
        String clsName = type.getName();

        if (clsName.equals("java.lang.String")) {
            result = val;
        } else if (clsName.equals("int") || clsName.equals("java.lang.Integer")) {
            // The numeric valueOf calls throw NumberFormatException for text that does not parse,
            // such as "1.5" for int.
            result = Integer.valueOf(val);
        } else if (clsName.equals("long") || clsName.equals("java.lang.Long")) {
            result = Long.valueOf(val);
        } else if (clsName.equals("float") || clsName.equals("java.lang.Float")) {
            result = Float.valueOf(val);
        } else if (clsName.equals("double") || clsName.equals("java.lang.Double")) {
            result = Double.valueOf(val);
        } else if (clsName.equals("boolean") || clsName.equals("java.lang.Boolean")) {
            // Boolean.valueOf never throws: anything but "true", ignoring case, gives false.
            result = Boolean.valueOf(val);
        } else if (clsName.equals("short") || clsName.equals("java.lang.Short")) {
            result = Short.valueOf(val);
        } else if (clsName.equals("byte") || clsName.equals("java.lang.Byte")) {
            result = Byte.valueOf(val);
        } else if ((clsName.equals("char") || clsName.equals("java.lang.Character")) && val.length() > 0) {
            result = Character.valueOf(val.charAt(0));
        }

        return result;
    }

    /** Translates an XML data type to a java data type. */
    public String toJavaType(String tp) {
        return (String) xmlToJavaTypes.get(tp);
    }

    // translate java type to xml data type.
    public String toXmlType(String tp) {
        // Keys are simple names such as "String", not "java.lang.String"; an unknown name returns
        // null.
        return (String) javaToXmlTypes.get(tp);
    }

    private Map createJavaToXmlMap() {
        Map map = new HashMap();
        map.put("String", "string");
        map.put("boolean", "boolean");
        map.put("float", "float");
        map.put("double", "double");
        map.put("long", "long");
        map.put("int", "int");
        map.put("short", "short");
        map.put("byte", "byte");

        return map;
    }

    private Map createXmlToJavaMap() {
        Map map = new HashMap();
        map.put("string", "String");
        map.put("boolean", "boolean");
        map.put("float", "float");
        map.put("double", "double");
        // Both "integer" and "int" map to "int", so converting "integer" to Java and back gives
        // "int".
        map.put("integer", "int");
        map.put("long", "long");
        map.put("int", "int");
        map.put("short", "short");
        map.put("byte", "byte");
        // "date" has no reverse entry, so toXmlType("Date") returns null.
        map.put("date", "Date");

        return map;
    }

    /** Loads a class by name, rethrowing a missing class as NoClassDefFoundError. */
    static Class loadClass(String cn) {
        try {
            return Class.forName(cn);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
