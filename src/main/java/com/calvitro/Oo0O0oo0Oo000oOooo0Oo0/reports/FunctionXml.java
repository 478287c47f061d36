package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

/**
 * Wraps one function for report output; the function passed in must be non-null, or every getter
 * throws NullPointerException.
 */
public class FunctionXml {
	private FunctionTypeImpl function = null;
	
	public FunctionXml(FunctionTypeImpl function) {
		this.function = function;
	}
	
	/**
	 * @return the name of the function
	 */
	public String getFunctionName() {
		return function.getName();
	}
	
	/**
	 * @return the display name of the function
	 */
	public String getDisplayName() {
		return function.getDisplayName();
	}
	
	/**
	 * @return the message of the function
	 */
	public String getFunMessage() {
		return function.getfunMessage();
	}
	
	/**
	 * @return the description info of the function
	 */
	public String getFunDescInfo() {
		return function.getfunDescInfo();
	}
	
	/**
	 * @return the result type of the function
	 */
	public int getResultType() {
		return function.getResultType();
	}
	
	/**
	 * @return the function as a Function XML element
	 */
	public StringBuffer toXml() {
		StringBuffer xml = new StringBuffer("");
		xml.append("<Function");
		
		// Attribute values sit in double quotes, so escapeXml must encode '"' as well as markup
		// characters. A null name is appended as the text "null".
		xml.append(" Name=\"");
		xml.append(escapeXml(getFunctionName()));
		
		xml.append("\" DisplayName=\"");
		xml.append(escapeXml(getDisplayName()));
		
		// The result type is an int, so it needs no escaping.
		xml.append("\" ResultType=\"");
		xml.append(getResultType());
		
		xml.append("\" >");
		
		xml.append("<FunMessage>");
		xml.append(escapeXml(getFunMessage()));
		xml.append("</FunMessage>");
		
		xml.append("<FunDescInfo>");
		xml.append(escapeXml(getFunDescInfo()));
		xml.append("</FunDescInfo>");
		
		xml.append("</Function>");
		
		return xml;
	}
	
	/**
	 * Encodes &, <, > and " only; apostrophes pass through unchanged. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. Null input returns null.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
