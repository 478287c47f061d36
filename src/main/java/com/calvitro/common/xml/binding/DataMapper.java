/*
 * Translates type names between Java and XML spellings through two lookup maps held by one lazily
 * built instance, and offers a static helper that turns attribute text into a boxed value of a
 * requested class. Field initializers fill the maps when getInstance first builds the instance,
 * and the maps are only read after that.
 */
package com.calvitro.common.xml.binding;

import java.util.HashMap;
import java.util.Map;

public class DataMapper {
	
	private static DataMapper instance = null;

	private Map javaToXmlTypeMap = createJavaToXmlMap();

	private Map xmlToJavaTypeMap = createXmlToJavaMap();

	static Class cachedClass;

	private DataMapper() {

	}

	/**
	 * Checks instance again inside the lock so that a thread which waited on the lock does not
	 * build a second one. The lock is a Class loaded by name once and cached in cachedClass.
	 */
	public static DataMapper getInstance() {
		if (instance == null) {
			Class c = (cachedClass == null) ? (cachedClass = loadClass("com.calvitro.engine.xml.binding.DataMapping") )
					: cachedClass;
			synchronized (c) {
				if (instance == null) {
					instance = new DataMapper();
				}
			}
		}
		return instance;
	}

	/**
	 * This method will change the String value to the type of Object
	 * represented by the given class. Unsupported types give null.
	 **/
	public static Object parseValue(String value, Class type) {
		Object returnValue = null;
		// Matches exact class names, so primitives and wrappers both work: ("42", int.class) gives
		// Integer 42. Numeric types throw NumberFormatException on bad text, Boolean gives false
		// for anything but "true" in any case, and other types such as short give null.
		String typeName = type.getName();
		if (
				typeName.equals("java.lang.String")
				) {
				
				returnValue = value;
				
		} 
		else{
			if(
					typeName.equals("int")
					|| typeName.equals("java.lang.Integer")
					){
					returnValue = Integer.valueOf(value);
					
			}
			else {
				if(
						typeName.equals("long")
						|| typeName.equals("java.lang.Long")
						){
						returnValue = Long.valueOf(value);
						
				}
				else {
					if(
							typeName.equals("float")
							|| typeName.equals("java.lang.Float")
							){
							returnValue = Float.valueOf(value);
							
					}
					else {
						if(
								typeName.equals("double")
								|| typeName.equals("java.lang.Double")
								){
								returnValue = Double.valueOf(value);
								
						}
						else {
							if(
									typeName.equals("boolean")
									|| typeName.equals("java.lang.Boolean")
									){
									returnValue = Boolean.valueOf(value);
									
							}
						}
					}
				}
				
			}
		}

		return returnValue;
	} // end parseValue

	/* convert xml type string, integer, date,... etc. to java type name. */
	public String xmlToJavaType(String xmlTypeName) {
		// Both "integer" and "int" give "int"; unknown names give null.
		return (String) xmlToJavaTypeMap.get(xmlTypeName);
	} // end method

	/* convert java type <String, int, long, boolean > to xml type name. */
	public String javaToXmlType(String javaTypeName) {
		// Keys are short source names, so "java.lang.String" gives null, and Date has no entry.
		return (String) javaToXmlTypeMap.get(javaTypeName);
	} // end method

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
	} // end method createJavaToXmlMap

	private Map createXmlToJavaMap() {
		Map map = new HashMap();
		map.put("string", "String");
		map.put("boolean", "boolean");
		map.put("float", "float");
		map.put("double", "double");
		map.put("integer", "int");
		map.put("long", "long");
		map.put("int", "int");
		map.put("short", "short");
		map.put("byte", "byte");
		map.put("date", "Date");
		return map;
	} // end method createXmlToJavaMap

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// NoClassDefFoundError is unchecked, so getInstance needs no throws clause.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

} // end DataMapper.
