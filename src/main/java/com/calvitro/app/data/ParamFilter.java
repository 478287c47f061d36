/*
 * Turns text typed for one parameter into a fragment for an SQL statement, and writes the
 * parameter and its stored value as an XML element. The parameter's numeric type code, 0 to 4,
 * picks the handling in getTypeName and formatValue. The value set by setValue is used only by
 * toXml, while formatValue works on the text passed to it.
 */
package com.calvitro.app.data;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamFilter {
	private ParamTypeImpl paramType = null;

	private String value = "";

	// construct
	public ParamFilter(ParamTypeImpl paramType) {
		this.paramType = paramType;
	}

	// get paramName
	public String getParamName() {
		return this.paramType.getName();
	}

	// get paramType
	public int getParamType() {
		return this.paramType.getType();
	}

	// get type name
	public String getTypeName() {
		String returnString = "";
		// Codes 0 to 4 each map to a name, and any other code reports "String".
		switch (this.paramType.getType()) {
		case 0:
			returnString = "Integer";
			break;
		case 1:
			returnString = "Float";
			break;
		case 2:
			returnString = "String";
			break;
		case 3:
			returnString = "Date";
			break;
		case 4:
			returnString = "Arrary";
			break;
		default:
			returnString = "String";
		}
		return returnString;
	}

	// get param display name
	public String getDisplayName() {
		return this.paramType.getDisplayName();
	}

	// get sql define
	public String formatValue(String paramValue) {
		String formatresult = paramValue;
		switch (this.paramType.getType()) {
		case 0:
			formatresult = checkNumber(paramValue);
			break;
		case 1:
			formatresult = checkNumber(paramValue);
			break;
		case 2:
			formatresult = "'" + escapeQuotes(paramValue) + "'";
			break;
		case 3:
			// Date text is quoted and converted by the database with a year-month-day pattern.
			formatresult = "to_date('" + escapeQuotes(paramValue) + "','YYYY-MM-DD')";
			break;
		case 4:
			formatresult = checkList(paramValue);
			break;
		// Unknown type codes pass the text through unchanged.
		default:
			formatresult = paramValue;
			break;
		}
		return formatresult;
	}

	// double single quotes so the value stays inside the sql literal
	private static String escapeQuotes(String paramValue) {
		return paramValue == null ? null : paramValue.replace("'", "''");
	}

	// numbers only, several joined by commas; anything else gives null
	private static String checkNumber(String paramValue) {
		// Null or blank input is returned as given, not as null.
		if (paramValue == null || paramValue.trim().length() == 0) {
			return paramValue;
		}
		// For example, " 1, 2.5 " splits into "1" and " 2.5"; both parse as BigDecimal after
		// trimming, so "1, 2.5" is returned, while "1,a" gives null.
		String[] items = paramValue.trim().split(",");
		try {
			for (int i = 0; i < items.length; i++) {
				new java.math.BigDecimal(items[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return paramValue.trim();
	}

	// numbers or quoted strings, several joined by commas; anything else gives null
	private static String checkList(String paramValue) {
		if (paramValue == null || paramValue.trim().length() == 0) {
			return paramValue;
		}
		// One item is either a single-quoted string, where a doubled quote may appear inside, or a
		// signed integer or decimal, with optional spaces around it.
		String item = "\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
		// matches() needs the whole text to fit, so "1,'a''b'" passes while "1,x" gives null.
		return paramValue.matches(item + "(," + item + ")*") ? paramValue.trim() : null;
	}

	// set value
	public void setValue(String pvalue) {
		this.value = pvalue;
	}

	public StringBuffer toXml() {
		StringBuffer sb = new StringBuffer("");
		sb.append("<Param Name=\"");
		sb.append(this.getParamName());
		sb.append("\" DisplayName=\"");
		sb.append(this.getDisplayName());
		sb.append("\" Type=\"");
		sb.append(this.getParamType());
		sb.append("\" Value=\"");
		// This is an empty string until setValue is called.
		sb.append(this.value);
		sb.append("\" />");
		return sb;
	}

}
