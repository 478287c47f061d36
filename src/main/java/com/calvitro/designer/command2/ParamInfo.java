/*
 * Wraps one parameter definition together with a current value, turning raw input into a SQL
 * fragment chosen by the parameter's numeric type code and writing the parameter out as an XML
 * element. formatValue picks by code: 0 and 1 are checked as comma-separated numbers, 2 is quoted,
 * 3 is wrapped in to_date with a YYYY-MM-DD pattern, 4 is checked as a list, and any other code
 * passes the input through unchanged. toXml writes the value stored by setValue.
 */
package com.calvitro.designer.command2;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamInfo {

	private ParamTypeImpl param = null;

	/**
	 * Starts empty, so toXml writes Value="" until setValue is called.
	 */
	private String value = "";

	public ParamInfo(ParamTypeImpl param) {
		this.param = param;
	}

	public String getParamName() {
		return this.param.getName();
	}

	public int getParamType() {
		return this.param.getType();
	}

	public String getTypeName() {
		switch (this.param.getType()) {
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
		default:
			return "String";
		}
	}

	public String getParamDisplayName() {
		return this.param.getDisplayName();
	}

	/**
	 * Numeric and list types return null when validation fails; for type 2, the input O'Neil gives
	 * 'O''Neil'.
	 */
	public String formatValue(String val) {
		switch (this.param.getType()) {
		case 0:
			return checkNumber(val);
		case 1:
			return checkNumber(val);
		case 2:
			return new StringBuffer().append("'").append(escapeQuotes(val)).append("'")
					.toString();
		case 3:
			return new StringBuffer().append("to_date('").append(escapeQuotes(val)).append(
					"','YYYY-MM-DD')").toString();
		case 4:
			return checkList(val);
		default:
			return val;
		}
	}

	// Doubles single quotes so the value cannot end the SQL string literal.
	private static String escapeQuotes(String val) {
		if (val == null) {
			return val;
		}
		return val.replace("'", "''");
	}

	// Accepts numbers only, several joined by commas; anything else gives null.
	private static String checkNumber(String val) {
		if (val == null || val.trim().length() == 0) {
			return val;
		}
		// For " 1, 2.5 ", the value is trimmed to "1, 2.5" and split into "1" and " 2.5", and each
		// part is trimmed and parsed by BigDecimal; "1,a" fails parsing and returns null.
		String[] items = val.trim().split(",");
		try {
			for (int i = 0; i < items.length; i++) {
				new java.math.BigDecimal(items[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return val.trim();
	}

	// Accepts numbers or quoted strings, several joined by commas; anything else gives null.
	private static String checkList(String val) {
		if (val == null || val.trim().length() == 0) {
			return val;
		}
		// An item is a single-quoted string that may hold doubled quotes, or an optionally signed
		// integer or decimal, with spaces around it; "1, 'a''b'" matches but "1,,2" does not.
		String item = "\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
		return val.matches(item + "(," + item + ")*") ? val.trim() : null;
	}

	// Escapes the characters that are special inside an XML attribute value.
	private static String escapeXml(String val) {
		if (val == null) {
			return val;
		}
		return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public void setValue(String val) {
		this.value = val;
	}

	public StringBuffer toXml() {
		StringBuffer ret = new StringBuffer("");

		ret.append("<Param Name=\"");
		ret.append(escapeXml(getParamName()));
		ret.append("\" DisplayName=\"");
		ret.append(escapeXml(getParamDisplayName()));
		ret.append("\" Type=\"");
		// Writes the numeric code, not the name from getTypeName.
		ret.append(getParamType());
		ret.append("\" Value=\"");
		ret.append(escapeXml(value));
		ret.append("\" />");

		return ret;
	}
}
