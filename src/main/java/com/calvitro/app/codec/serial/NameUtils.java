/*
 * Static string helpers for the serializer: first-letter case changes on names, and a check for
 * whether a type name counts as a simple built-in type.
 */
package com.calvitro.app.codec.serial;

public final class NameUtils
{
	/**
	 * Capitalizes the first letter of the given name.
	 */
	public static String capitalize(String name)
	{
		// The name must be non-empty, because an empty string makes charAt(0) throw.
		return new StringBuffer().append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
	}
	
	/**
	 * Lowercases the first letter of the given name.
	 */
	public static String uncapitalize(String name)
	{
		return new StringBuffer().append(Character.toLowerCase(name.charAt(0))).append(name.substring(1)).toString();
	}	

	public static boolean isSimpleType(String clsName)
	{
		// True for any name starting with java. lang., any name starting with String, the eight
		// primitive names, and the bare name Date.
		if(
				clsName.startsWith("java.lang.") ||
				clsName.startsWith("String")	||
				clsName.equals("int")	||
				clsName.equals("boolean")	||
				clsName.equals("byte")	||
				clsName.equals("short")	||
				clsName.equals("long")	||
				clsName.equals("char")	||
				clsName.equals("float")	||
				clsName.equals("Date")	||
				clsName.equals("double")
					){
			
			return true;
		}else{
			return false;
		}
		
	}

}
