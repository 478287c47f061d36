/*
 * Serializes one FunctionTypeImpl into a single Function XML element; each getter reads straight
 * from the wrapped object, and toXml combines their values.
 */
package com.calvitro.app.data;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionXmlWriter {

	/**
	 * Each getter dereferences this field, so the constructor must receive a non-null function.
	 */
	private FunctionTypeImpl function = null;


	public FunctionXmlWriter(FunctionTypeImpl function) {
		this.function = function;
	}

	public String getFunctionName() {
		return function.getName();
	}


	public String getFunctionDisplayName() {
		return function.getDisplayName();
	}

	public String getFunMessage(){
		return function.getfunMessage();
	}

	public String getFunDescInfo(){
		return function.getfunDescInfo();
	}

	public int getResultType() {
		return function.getResultType();
	}


	/**
	 * Writes name, display name and result type as attributes, then message and description as
	 * child elements; a null string is appended as the text null.
	 */
	public StringBuffer toXml() {
		StringBuffer sb = new StringBuffer("");
		sb.append("<Function Name=\"");
		sb.append(getFunctionName());
		sb.append("\" DisplayName=\"");
		sb.append(getFunctionDisplayName());
		sb.append("\" ResultType=\"");
		// The int is appended in decimal, so a result type of 3 becomes ResultType="3".
		sb.append(getResultType());
		sb.append("\" >");
		sb.append("<FunMessage>");
		sb.append(getFunMessage());
		sb.append("</FunMessage>");
		sb.append("<FunDescInfo>");
		sb.append(getFunDescInfo());
		sb.append("</FunDescInfo>");
		sb.append("</Function>");
		return sb;
	}


}
