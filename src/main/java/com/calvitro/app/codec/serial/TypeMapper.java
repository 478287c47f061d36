package com.calvitro.app.codec.serial;

import java.util.HashMap;
import java.util.Map;

/**
 * 负责类型映射
 * 
 */
public class TypeMapper 
{
	private static TypeMapper instance = null;

	private Map javaToXmlTypes = createJavaToXmlMap();
	private Map xmlToJavaTypes = createXmlToJavaMap();
	
	private TypeMapper() 
	{}

	// cached class object used as the lock for lazy creation
	static Class holderClass;
	public static TypeMapper getInstance()
	{
		if (instance == null) {
			Class cls;
			if (holderClass == null) {
				cls = loadClass("com.calvitro.engine.xml.binding.DataMapping");
				holderClass = cls;
			} else {
				cls = holderClass;
			}
			// Locks on the DataMapping class loaded by name, so getInstance throws
			// NoClassDefFoundError when that class is absent.
			synchronized (cls) {
				if (instance == null) {
					instance = new TypeMapper();
				}
			}
		}
		return instance;
	}

	/**
	 * Converts a string to an instance which has the java type clazz.
	 * 
	 * @param str the string
	 * @param clazz the target type
	 * @return the converted java instance
	 */
	public static Object convert(String str, Class clazz)
	{
		// Any type not listed gives null; numeric parsing throws NumberFormatException on bad
		// text, and Boolean.valueOf gives false for anything but "true", ignoring case.
		Object converted = null;
		String ctName = clazz.getName();
		if (ctName.equals("java.lang.String"))
			converted = str;
		else if (ctName.equals("int") || ctName.equals("java.lang.Integer"))
			converted = Integer.valueOf(str);
		else if (ctName.equals("long") || ctName.equals("java.lang.Long"))
			converted = Long.valueOf(str);
		else if (ctName.equals("float") || ctName.equals("java.lang.Float"))
			converted = Float.valueOf(str);
		else if (ctName.equals("double") || ctName.equals("java.lang.Double"))
			converted = Double.valueOf(str);
		else if (ctName.equals("boolean") || ctName.equals("java.lang.Boolean"))
			converted = Boolean.valueOf(str);
		return converted;
	}
	
	/**
	 * For an XML type, returns the corresponding java type.
	 * 
	 * @param	xsdType - Type name as defined by XMLSchema.
	 * @return	Type name as defined by Java.
	 */
	public String xmlToJavaType(String xsdType) {
		return (String)xmlToJavaTypes.get(xsdType);
	}
	
	/**
	 * For a Java type, returns the corresponding xsd type.
	 * 
	 * @param	javaType - Type name as defined by Java.
	 * @return	Type name as defined by XMLSchema.
	 */
	public String javaToXmlType(String javaType) {
		return (String)javaToXmlTypes.get(javaType);
	}

	//Java to XML binding
	private Map createJavaToXmlMap() {
		// Keys are unqualified names such as "String", not "java.lang.String"; unknown names look
		// up as null.
		Map map = new HashMap();
		map.put("String", 	"string");
		map.put("boolean", 	"boolean");
		map.put("float", 	"float");
		map.put("double", 	"double");
		map.put("long", 	"long");
		map.put("int", 		"int");
		map.put("short", 	"short");
		map.put("byte", 	"byte");
		return map;
	}
	
	//XML to Java binding
	private Map createXmlToJavaMap() {
		// Not the inverse of the Java map: "integer" and "int" both give "int", and "date" has no
		// reverse entry.
		Map map = new HashMap();
		map.put("string", 	"String");
		map.put("boolean", 	"boolean");
		map.put("float", 	"float");
		map.put("double", 	"double");
		map.put("integer",	"int");
		map.put("long", 	"long");
		map.put("int", 		"int");
		map.put("short", 	"short");
		map.put("byte", 	"byte");
		map.put("date", 	"Date");
		return map;
	}

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }   	
}
