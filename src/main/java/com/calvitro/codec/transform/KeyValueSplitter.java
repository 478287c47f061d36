/*
 * Splits a string into tokens on a separator, consuming a stored remainder one piece at a time.
 * setValue resets all state, strips leading separators and copies the value into the remainder.
 * Each nextToken call then cuts at the first separator and returns null once nothing is left.
 */
package com.calvitro.codec.transform;

public class KeyValueSplitter {

   protected String value     = null;
   protected String separator = " "; //default separator is space
   protected String token     = null;
   protected String remainder = null;

public KeyValueSplitter() {
	super();
}
public KeyValueSplitter(String valueP) {
	super();
	setValue(valueP);
}

public void copyValueToRemainder() {
    remainder = value;
}
public String nextToken() {
	if (value == null)     return null;
	if (remainder == null) return null;
	// Example with the default space: remainder "a  b" gives token "a", and the rest " b" is
	// trimmed to "b" for the next call.
	int idx = remainder.indexOf(separator);
	if (idx < 0) { 
	   token = remainder;
	   remainder = null;
	} else {
	   token = remainder.substring(0,idx);
	   remainder = trimLeading(remainder.substring(idx + 1));
	}
	// An empty token is reported as null, the same as running out of input.
	if (token == null || token.length() == 0)
	   token = null;
	return token;
}

private void clear() {
   value = null;
   token = null;
   remainder = null;
}

public String getToken() {
    return token;
}
public String getRemainder() {
    return remainder;
}


public String getSeparator() {
	return separator;
}
public void setSeparator(String separator) {
	this.separator = separator;
}
public String getValue() {
	return value;
}

public String toString() {
	return value;
}

public void setValue(String value) {
	clear();
	this.value = trimLeading(value);
	copyValueToRemainder();
}
// Strips leading separator characters; returns null for a null or empty string
private String trimLeading(String s) {
	if (s == null || s.length() == 0) return null;
	int i;
	// Only the first character of the separator is compared; for an all-separator string such as "
	// ", i reaches the length and an empty string is returned, not null.
	for (i=0;i<=s.length()-1;i++) {
		char c = s.charAt(i);
		if (c != separator.charAt(0))
		   break;
	}
	s = s.substring(i);
	return s;
}
}
