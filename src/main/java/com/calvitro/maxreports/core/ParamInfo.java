/*
 * Wraps a ParamTypeImpl and reads its numeric type code (0 to 4) to give a type name and to turn a
 * raw value into an SQL literal. It also writes the parameter, with the value last passed to
 * setValue, as one self-closing Param XML element.
 */
package com.calvitro.maxreports.core;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class ParamInfo{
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
		// Any code outside 0 to 4 falls back to "String", the same name as code 2.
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
	 * Only codes 2 and 3 change the input: a string becomes a quoted literal, so it's turns into
	 * 'it''s'. A date is wrapped in to_date with a YYYY-MM-DD pattern. Codes 0, 1, 4 and unknown
	 * codes return the value unchanged.
	 */
	public String formatValue(String value){
		switch(param.getType()){
				case 0: return value;
				case 1: return value;
				case 2: return "'"+escapeQuotes(value)+"'";
				case 3: return "to_date('"+escapeQuotes(value)+"','YYYY-MM-DD')";
				case 4: return value;
		}
		return value;
	}
	// SQL 字符串字面量中的单引号写成两个单引号
	private static String escapeQuotes(String value){
		return value==null?null:value.replace("'","''");
	}
	public void setValue(String value) {
		this.value = value;
	}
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
