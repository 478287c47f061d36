package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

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
		
		xml.append(" Name=\"");
		xml.append(getFunctionName());
		
		xml.append("\" DisplayName=\"");
		xml.append(getDisplayName());
		
		xml.append("\" ResultType=\"");
		xml.append(getResultType());
		
		xml.append("\" >");
		
		xml.append("<FunMessage>");
		xml.append(getFunMessage());
		xml.append("</FunMessage>");
		
		xml.append("<FunDescInfo>");
		xml.append(getFunDescInfo());
		xml.append("</FunDescInfo>");
		
		xml.append("</Function>");
		
		return xml;
	}
}
