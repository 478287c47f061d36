/*
 * Keeps one shared TypeMapping that translates type names between Java and XML form, and offers a
 * static helper that parses a string into a value of a given Java type. getInstance builds the
 * instance lazily, locking on a class loaded by name, and the constructor fills both lookup maps
 * once. After that, toJavaType and toXmlType are plain map reads. The two maps are built
 * separately and are not inverses of each other.
 */
package com.calvitro.maxreports.mapping.data;

import java.util.HashMap;
import java.util.Map;

public class TypeMapping {
    private static TypeMapping instance = null;
    private Map javaToXmlTypes;
    private Map xmlToJavaTypes;
    /**
     * Cached class object used as the creation lock; it is loaded on the first getInstance call.
     */
    static Class dataMappingClass;

    private TypeMapping() {
        javaToXmlTypes = createJavaToXmlTypes();
        xmlToJavaTypes = createXmlToJavaTypes();

    }

    public static TypeMapping getInstance() {
        if (instance == null) {
            // The DataMapping class object serves as the lock for creating the instance
            Class c;
            if (dataMappingClass == null) {
                c = loadClass("com.calvitro.engine.xml.binding.DataMapping");
                dataMappingClass = c;
            } else {
                c = dataMappingClass;
            }
            synchronized (c) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance.
                if (instance == null) {
                    instance = new TypeMapping();
                }
            }
        }
        return instance;
    }

    /**
     * Picks the parser by class name, so int and Integer both give an Integer, and any unlisted
     * type yields null. Unparsable numbers throw NumberFormatException. For char only the first
     * character is kept, so "xyz" gives 'x' and an empty string throws
     * StringIndexOutOfBoundsException.
     */
    public static Object convertValue(String value, Class type) {
        Object convertedValue = null;
        String className = type.getName();
        if (className.equals("java.lang.String")) {
            convertedValue = value;
        } else if (className.equals("int")
                || className.equals("java.lang.Integer")) {
            convertedValue = Integer.valueOf(value);
        } else if (className.equals("long")
                || className.equals("java.lang.Long")) {
            convertedValue = Long.valueOf(value);
        } else if (className.equals("float")
                || className.equals("java.lang.Float")) {
            convertedValue = Float.valueOf(value);
        } else if (className.equals("double")
                || className.equals("java.lang.Double")) {
            convertedValue = Double.valueOf(value);
        } else if (className.equals("boolean")
                || className.equals("java.lang.Boolean")) {
            convertedValue = Boolean.valueOf(value);
        } else if (className.equals("short")
                || className.equals("java.lang.Short")) {
            convertedValue = Short.valueOf(value);
        } else if (className.equals("byte")
                || className.equals("java.lang.Byte")) {
            convertedValue = Byte.valueOf(value);
        } else if (className.equals("char")
                || className.equals("java.lang.Character")) {
            convertedValue = Character.valueOf(value.charAt(0));
        }

        return convertedValue;
    }

    /**
     * Unknown names return null; "integer" and "int" both give "int", and "date" gives "Date".
     */
    public String toJavaType(String xmlType) {
        return (String) xmlToJavaTypes.get(xmlType);
    }

    /**
     * Only the eight keys below are known, so "Date" returns null even though "date" maps to
     * "Date" in the other direction.
     */
    public String toXmlType(String javaType) {
        return (String) javaToXmlTypes.get(javaType);
    }

    private Map createJavaToXmlTypes() {
        Map types = new HashMap();
        types.put("String", "string");
        types.put("boolean", "boolean");
        types.put("float", "float");
        types.put("double", "double");
        types.put("long", "long");
        types.put("int", "int");
        types.put("short", "short");
        types.put("byte", "byte");
        return types;
    }

    private Map createXmlToJavaTypes() {
        Map types = new HashMap();
        types.put("string", "String");
        types.put("boolean", "boolean");
        types.put("float", "float");
        types.put("double", "double");
        types.put("integer", "int");
        types.put("long", "long");
        types.put("int", "int");
        types.put("short", "short");
        types.put("byte", "byte");
        types.put("date", "Date");
        return types;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so getInstance fails with an Error rather
     * than a checked exception.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
