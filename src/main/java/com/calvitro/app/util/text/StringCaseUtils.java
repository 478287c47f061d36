package com.calvitro.app.util.text;

public final class StringCaseUtils {
	//upper-cases the first character
	public static String capitalize(String sequence) {
		// Needs at least one character, since charAt(0) throws on an empty string; "abc" gives
		// "Abc".
		return new StringBuffer().append(Character.toUpperCase(sequence.charAt(0))).append(sequence.substring(1)).toString();
	}
	//lower-cases the first character
	public static String uncapitalize(String sequence) {
		return new StringBuffer().append(Character.toLowerCase(sequence.charAt(0))).append(sequence.substring(1)).toString();
	}
	//true for primitive, java.lang, String and Date type names
	public static boolean isBuiltinType(String type) {
		// "String" is a prefix match, so "StringBuilder" counts too, while "Date" must match
		// exactly.
		return type.startsWith("java.lang.")|| type.startsWith("String")|| type.equals("int")
			|| type.equals("boolean")|| type.equals("byte")||type.equals("short")
			|| type.equals("long")|| type.equals("char")
			|| type.equals("float")|| type.equals("Date")|| type.equals("double");
	}
}
