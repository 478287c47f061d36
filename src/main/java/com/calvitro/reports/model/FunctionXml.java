/*
 * Presents one function definition through short accessors and renders it as a Function XML
 * element. The name, display name and result type become attributes, and the message and
 * description become child elements.
 */
package com.calvitro.reports.model;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionXml
{
	private FunctionTypeImpl function = null;

	public FunctionXml(FunctionTypeImpl f)
	{
		function = f;
	}

	public String name() { return function.getName(); }

	public String displayName() { return function.getDisplayName(); }

	public String funMessage() { return function.getfunMessage(); }

	public String funDescInfo() { return function.getfunDescInfo(); }

	public int resultType() { return function.getResultType(); }

	public StringBuffer toXml()
	{
		// Values are appended as they are, so a null getter result shows up as the text null and
		// the result type appears as its decimal number.
		StringBuffer buf = new StringBuffer("");

		buf.append("<Function Name=\"");
		buf.append(name());
		buf.append("\" DisplayName=\"");
		buf.append(displayName());
		buf.append("\" ResultType=\"");
		buf.append(resultType());
		buf.append("\" >");
		buf.append("<FunMessage>");
		buf.append(funMessage());
		buf.append("</FunMessage>");
		buf.append("<FunDescInfo>");
		buf.append(funDescInfo());
		buf.append("</FunDescInfo>");
		buf.append("</Function>");

		return buf;
	}
}
