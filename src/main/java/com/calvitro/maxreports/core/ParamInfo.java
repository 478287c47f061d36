/*
 * Wraps a parameter type object and uses its type code to turn raw input into a SQL literal: codes
 * 0 and 1 are numeric, 2 is string, 3 is date, 4 is list, and other codes pass input through
 * unchanged. It also writes the parameter, with a separately set value, as a Param XML element.
 */
package com.calvitro.maxreports.core;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamInfo{
	/**
	 * Every getter reads from this, so a null passed to the constructor fails on first use.
	 */
	private ParamTypeImpl param=null;
	// 输出到 toXml 的 Value 属性中的值
	private String value="";
	public ParamInfo(ParamTypeImpl param){
		this.param=param;
	}
	public String getName(){
		return param.getName();
	}
	public int getType(){
		return param.getType();
	}
	public String getTypeName(){
		switch (param.getType()){
			case 0:return "Integer";
			case 1:return "Float";
			case 2:return "String";
			case 3:return "Date";
			case 4:return "Arrary";
		}
		return "String";
	}
	public String getDisplayName(){
		return param.getDisplayName();
	}
	/**
	 * A null result means validation rejected the input.
	 */
	public String formatValue(String value){
		switch(param.getType()){
				case 0: return checkNumber(value);
				case 1: return checkNumber(value);
				case 2: return "'"+escapeQuotes(value)+"'";
				case 3: return "to_date('"+escapeQuotes(value)+"','YYYY-MM-DD')";
				case 4: return checkList(value);
		}
		return value;
	}
	// SQL 字符串字面量中的单引号写成两个单引号
	private static String escapeQuotes(String value){
		return value==null?null:value.replace("'","''");
	}
	// 数值参数：只允许数字（多值以逗号分隔），否则返回 null
	private static String checkNumber(String value){
		if(value==null||value.trim().length()==0) return value;
		// For example, "1, 2.5" splits into "1" and " 2.5", both parse, and the trimmed whole is
		// returned, while "1,x" returns null.
		String[] items=value.trim().split(",");
		try{
			for(int i=0;i<items.length;i++) new java.math.BigDecimal(items[i].trim());
		}catch(NumberFormatException e){
			return null;
		}
		return value.trim();
	}
	// 列表参数：只允许数字或单引号字符串（多值以逗号分隔），否则返回 null
	private static String checkList(String value){
		if(value==null||value.trim().length()==0) return value;
		// An item is either a quoted string, where a quote inside it is written twice, or a signed
		// decimal, so "1,'a''b'" matches.
		String item="\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
		return value.matches(item+"(,"+item+")*")?value.trim():null;
	}
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * The value is written as stored, which is an empty string until setValue is called.
	 */
	public StringBuffer toXml(){
		StringBuffer xml = new StringBuffer("");
		xml.append("<Param");
		xml.append(" Name=\"");xml.append(getName());xml.append("\"");
		xml.append(" DisplayName=\"");xml.append(getDisplayName());xml.append("\"");
		xml.append(" Type=\"");xml.append(getType());xml.append("\"");
		xml.append(" Value=\"");xml.append(value);xml.append("\"");
		xml.append(" />");
		return xml;
	}		
}
