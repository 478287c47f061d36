/*
 * Describes one column of a data source (name, type, width and display label) and renders it as a
 * self-closing FIELD XML element. Both the constructor and setFieldname store the name in lower
 * case. toXml maps the type word to a fieldtype attribute and passes attribute values through
 * escapeAttr.
 */
package com.calvitro.datasource3;

import com.calvitro.report.data.DataSourceFieldFace;

public class DataSourceField implements DataSourceFieldFace {
	private String fieldName="";
	private String fieldType="";
	private int fieldWidth=0;
	private String displayName="";
	
	public DataSourceField() {
	}
	/**
	 * Constructor for DataSourceField
	 * @param nFieldName 字段名称
	 * @param nFieldType 字段类型
	 * @param nFieldWidth 字段宽度
	 * @param nDisplayName 字段显示名称
	 */
	public DataSourceField(String nFieldName, String nFieldType , int nFieldWidth , String nDisplayName)
	{
		fieldName	=	nFieldName;
		if(fieldName!=null)
		{
			fieldName	=	fieldName.toLowerCase();
		}
		fieldType	=	nFieldType;
		fieldWidth	=	nFieldWidth;
		// A null or empty label falls back to the name as passed in, before it was lowercased. So
		// "Qty" keeps the label "Qty" while the name becomes "qty".
		if(nDisplayName!=null&&nDisplayName.length()>0){
			displayName	=	nDisplayName;
		}
		else{
			displayName	=	nFieldName;
		}
	}

	/* (non-Javadoc)
	 * @see com.calvitro.report.data.DataSourceFieldFace#toXml()
	 */
	public String toXml(){
		String ret="";
		String fieldName=escapeAttr(this.fieldName);
		// Type words match case-insensitively, so "INTEGER" and "integer" both give i4. Only the
		// string type writes a width attribute.
		if(fieldType.equalsIgnoreCase("integer")){
			ret	=	"<FIELD attrname=\""+fieldName+"\" fieldtype=\"i4\" ";
		}
		else if(fieldType.equalsIgnoreCase("float")){
			ret	=	"<FIELD attrname=\""+fieldName+"\" fieldtype=\"r8\" ";
		}
		else if(fieldType.equalsIgnoreCase("string")){
			ret	=	"<FIELD attrname=\""+fieldName+"\" fieldtype=\"string\" width=\""+fieldWidth+"\" ";
		}
		else if(fieldType.equalsIgnoreCase("date")){
			ret	=	"<FIELD attrname=\""+fieldName+"\" fieldtype=\"date\" ";
		}
		else if(fieldType.equalsIgnoreCase("datetime")){
			ret	=	"<FIELD attrname=\""+fieldName+"\" fieldtype=\"datetime\" ";
		}
		ret	+=	" displayname=\""+escapeAttr(displayName)+"\"/>";
		return ret;
	}

	/**
	 * Replaces the five XML-special characters with entities so a value cannot end the quoted
	 * attribute. For example, a"b becomes a&quot;b.
	 */
	private static String escapeAttr(String s){
		if(s==null){
			return null;
		}
		StringBuffer sb=new StringBuffer(s.length());
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getDisplayname() {
		return displayName;
	}

	public String getFieldname() {
		return fieldName;
	}

	public String getFieldtype() {
		return fieldType;
	}

	public int getFieldwidth() {
		return fieldWidth;
	}

	public void setDisplayname(String string) {
		displayName = string;
	}

	/**
	 * 字段名称以小写保存
	 */
	public void setFieldname(String string) {
		// Null and empty names are stored unchanged; all other names are lowercased to match the
		// constructor.
		if(string!=null&&string.length()>0){
			string	=	string.toLowerCase();
		}
		fieldName = string;
	}

	public void setFieldtype(String string) {
		fieldType = string;
	}

	public void setFieldwidth(int i) {
		fieldWidth = i;
	}

}
