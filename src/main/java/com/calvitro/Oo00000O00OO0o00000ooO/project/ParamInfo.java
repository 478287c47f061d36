/*
 * Pairs a parameter definition with a stored value, renders input text as a query literal chosen
 * by the definition's numeric type code, and writes the parameter as an XML Param element. Codes 0
 * to 4 get their own naming and formatting, and any other code falls back to the name "String" and
 * the raw text.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.project;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

 public class ParamInfo {
 	 /**
 	  * Must be non-null, because every getter delegates to it.
 	  */
 	 private ParamTypeImpl param=null;
	 private String value="";

	 public ParamInfo(ParamTypeImpl theParam) {
		 param=theParam;
	 }
	 //参数名称
	 public String getName() {
		 return param.getName();
	 }
	 //参数类型
	 public int getType() {
		 return param.getType();
	 }
	 //参数类型名称
	 public String getTypeName() {
		 switch(param.getType()) {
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
	 //参数显示名称
	 public String getDisplayName() {
		 return param.getDisplayName();
	 }

	//根据参数类型生成参数表达式
	public String formatValue(String value) {
		switch (param.getType()) {
		case 0:
			return checkNumber(value);
		case 1:
			return checkNumber(value);
		case 2:
			return "'"+escapeQuotes(value)+"'";
		case 3:
			return "to_date('"+escapeQuotes(value)+"','YYYY-MM-DD')";
		case 4:
			return checkList(value);
		default:
			return value;
		}
	}

	//校验数值参数（多值以逗号分隔），非数值时返回null
	private static String checkNumber(String value) {
		if (value == null) return null;
		String v = value.trim();
		// Blank input comes back untouched and untrimmed. For "1, 2.5", each comma-separated part
		// must parse as a BigDecimal, so "1,a" yields null.
		if (v.length() == 0) return value;
		String[] items = v.split(",");
		try {
			for (int i = 0; i < items.length; i++) new java.math.BigDecimal(items[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return v;
	}

	//校验列表参数（数值或单引号字符串，多值以逗号分隔），不合法时返回null
	private static String checkList(String value) {
		if (value == null) return null;
		String v = value.trim();
		if (v.length() == 0) return value;
		// Each item is a quoted string with doubled inner quotes or a signed decimal, for example
		// "'a''b', -3".
		String item = "\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
		return value.matches(item + "(," + item + ")*") ? v : null;
	}

	//转义单引号，防止SQL注入
	private static String escapeQuotes(String value) {
		if (value == null) return null;
		return value.replace("'", "''");
	}

	//设置参数值
	 public void setValue(String theValue) {
		 value=theValue;
	 }

	 public StringBuffer toXml(){
	   StringBuffer sb = new StringBuffer("");

	      sb.append("<Param Name=\"");
		  sb.append(getName());
		  sb.append("\" DisplayName=\"");
		  sb.append(getDisplayName());
		  sb.append("\" Type=\"");
		  sb.append(getType());
		  sb.append("\" Value=\"");
		  // This is the raw value from setValue, not the output of formatValue.
		  sb.append(value);
		  sb.append("\" />");
	  return sb;
	  }
 }
