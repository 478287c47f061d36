/*
 * Wraps a function type object and renders its name, display name, result type, message and
 * description as one XML Function element.
 */
package com.calvitro.maxreports.core;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

/*
 * 函数描述对象
 *
 */

public class FunctionInfoXml {

	private FunctionTypeImpl function = null;


	/**
	 * Every getter reads through this reference, so a null function makes them throw
	 * NullPointerException.
	 */
	public FunctionInfoXml(FunctionTypeImpl function) {

		this.function = function;
	}


	/**函数名称*/
	public String getFunctionName() {

		return function.getName();
	}

	/**函数显示名称*/
	public String getDisplayName() {

		return function.getDisplayName();
	}


	/**函数说明*/
	public String getFunMessage() {

		return function.getfunMessage();
	}


	/**函数描述信息*/
	public String getFunDescInfo() {

		return function.getfunDescInfo();
	}


	/**返回值类型*/
	public int getResultType() {

		return function.getResultType();

	}


	/**
	 * 得到函数信息的XML格式化内容
	 */
	public StringBuffer toXml() {

		// Values are appended as returned, and a null string becomes the text null.
		StringBuffer buffer = new StringBuffer("");

		buffer.append("<Function Name=\"");
		buffer.append(getFunctionName());

		buffer.append("\" DisplayName=\"");
		buffer.append(getDisplayName());

		buffer.append("\" ResultType=\"");
		buffer.append(getResultType());

		// Attributes end here; message and description follow as child elements in that order.
		buffer.append("\" >");
		buffer.append("<FunMessage>");
		buffer.append(getFunMessage());
		buffer.append("</FunMessage>");

		buffer.append("<FunDescInfo>");
		buffer.append(getFunDescInfo());
		buffer.append("</FunDescInfo>");

		buffer.append("</Function>");

		return buffer;
	}

}
