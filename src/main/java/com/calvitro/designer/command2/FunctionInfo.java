/*
 * Wraps a function definition and renders its name, display name, result type, message and
 * description as one Function XML element, reading each value from the wrapped object at call
 * time.
 */
package com.calvitro.designer.command2;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionInfo {

	private FunctionTypeImpl function = null;

	public FunctionInfo(FunctionTypeImpl function) {
		this.function = function;
	}

	public String getFunctionName() {
		return this.function.getName();
	}

	public String getFunctionDisplayName() {
		return this.function.getDisplayName();
	}

	public String getFunMessage() {
		return this.function.getfunMessage();
	}

	public String getFunDescInfo() {
		return this.function.getfunDescInfo();
	}

	public int getResultType() {
		return this.function.getResultType();
	}

	/**
	 * Values are appended as returned, so the result type shows as its decimal number, e.g.
	 * ResultType="2", and the message and description become child element text.
	 */
	public StringBuffer toXml() {
		StringBuffer ret = new StringBuffer("");

		ret.append("<Function Name=\"");
		ret.append(getFunctionName());
		ret.append("\" DisplayName=\"");
		ret.append(getFunctionDisplayName());
		ret.append("\" ResultType=\"");
		ret.append(getResultType());
		ret.append("\" >");

		ret.append("<FunMessage>");
		ret.append(getFunMessage());
		ret.append("</FunMessage>");

		ret.append("<FunDescInfo>");
		ret.append(getFunDescInfo());
		ret.append("</FunDescInfo>");

		ret.append("</Function>");

		return ret;
	}

}
