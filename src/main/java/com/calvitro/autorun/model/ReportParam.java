/*
 * Wraps a parameter descriptor: it maps the descriptor's numeric type code to a label, turns
 * user-entered text into an SQL fragment matching that type, and writes the parameter as a single
 * XML element. The value stored by setValue is used only in toXml, while formatValue works on the
 * text it is given.
 */
package com.calvitro.autorun.model;

import java.math.BigDecimal;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ReportParam {
	private ParamTypeImpl param = null;
	private String value = "";

	public ReportParam(ParamTypeImpl param) {
		this.param = param;
	}

	public String getName() {
		return param.getName();
	}

	public int getType() {
		return param.getType();
	}

	/**
	 * Type codes 0 to 4 get their own labels, and any other code falls back to "String".
	 */
	public String getTypeName() {
		switch ((param.getType())) {
		case 0:
			return "Integer";
		case 1:
			return "Float";
		case 2:
			return "String";
		case 3:
			return "Date";
		case 4:
			return "Arrary";
		}
		return "String";
	}

	public String getDisplayName() {
		return param.getDisplayName();
	}

	/**
	 * Type 2 with O'Neil gives 'O''Neil', and type 3 wraps the text in to_date with a YYYY-MM-DD
	 * mask; any unlisted code returns the input unchanged.
	 */
	public String formatValue(String value) {
		switch ((param.getType())) {
		case 0:
			return checkNumber(value);
		case 1:
			return checkNumber(value);
		case 2:
			return new StringBuffer().append("'").append(escapeSql(value))
					.append("'").toString();
		case 3:
			return new StringBuffer().append("to_date('")
					.append(escapeSql(value)).append("','YYYY-MM-DD')")
					.toString();
		case 4:
			return checkList(value);
		}
		return value;
	}

	// accepts only numeric literals, several joined by commas; anything else gives null
	private static String checkNumber(String text) {
		if (text == null || text.trim().length() == 0)
			return text;
		// "1, 2.5" splits into two items that BigDecimal both accepts, so the trimmed text is
		// returned; "1;2" stays one item, fails to parse, and gives null.
		String[] items = text.trim().split(",");
		try {
			for (int i = 0; i < items.length; i++)
				new BigDecimal(items[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return text.trim();
	}

	// accepts only numbers or quoted strings, several joined by commas; anything else gives null
	private static String checkList(String text) {
		if (text == null || text.trim().length() == 0)
			return text;
		String item = "\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
		// matches covers the whole string, so 'a''b', 3 passes, but any unquoted word makes the
		// result null.
		return text.matches(item + "(," + item + ")*") ? text.trim() : null;
	}

	// doubles single quotes so the value stays inside its SQL literal
	private static String escapeSql(String text) {
		return text == null ? null : text.replace("'", "''");
	}

	// escapes characters that would break out of an XML attribute value
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	/**
	 * Value is empty until setValue is called, and null is passed through escapeXml unchanged.
	 */
	public StringBuffer toXml() {
		StringBuffer sb = new StringBuffer("");
		sb.append("<Param Name=\"");
		sb.append(escapeXml(getName()));
		sb.append("\" DisplayName=\"");
		sb.append(escapeXml(getDisplayName()));
		sb.append("\" Type=\"");
		sb.append(getType());
		sb.append("\" Value=\"");
		sb.append(escapeXml(value));
		sb.append("\" />");
		return sb;
	}
}
