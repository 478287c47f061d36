/*
 * Exposes one function definition's name, display name, message, description and result type, and
 * serialises them as a single Function XML element.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;
import com.calvitro.maxreport.project.TextFileUtil;

public class FunctionXmlAdapter {
	private FunctionTypeImpl function=null;
	
	public FunctionXmlAdapter(FunctionTypeImpl function)
	{
	    this.function=function;
	}
	
    public String getName()
    {
        return function.getName();
    }

    public String getDisplayName()
    {
        return function.getDisplayName();
    }

    public String getFunMessage()
    {
        return function.getfunMessage();
    }

    public String getFunDescInfo()
    {
        return function.getfunDescInfo();
    }

    public int getResultType()
    {
        return function.getResultType();
    }

    public StringBuffer toXml()
    {
        // Attribute and element text is escaped with TextFileUtil.escapeXml, while ResultType is
        // an int written as is; a function named max with result type 2 starts as <Function
        // Name="max" DisplayName="..." ResultType="2" >, followed by FunMessage and FunDescInfo
        // child elements.
        StringBuffer xmlBuffer=new StringBuffer("");
        xmlBuffer.append("<Function");
        xmlBuffer.append(" Name=\"");
        xmlBuffer.append(TextFileUtil.escapeXml(this.getName()));
        xmlBuffer.append("\"");
        xmlBuffer.append(" DisplayName=\"");
        xmlBuffer.append(TextFileUtil.escapeXml(this.getDisplayName()));
        xmlBuffer.append("\"");
        xmlBuffer.append(" ResultType=\"");
        xmlBuffer.append(this.getResultType());
        xmlBuffer.append("\" >");
        xmlBuffer.append("<FunMessage>");
        xmlBuffer.append(TextFileUtil.escapeXml(this.getFunMessage()));
        xmlBuffer.append("</FunMessage>");
        xmlBuffer.append("<FunDescInfo>");
        xmlBuffer.append(TextFileUtil.escapeXml(this.getFunDescInfo()));
        xmlBuffer.append("</FunDescInfo>");
        xmlBuffer.append("</Function>"); 
        
        // The buffer is returned unconverted, so the caller can append more content to it.
        return xmlBuffer;
    }
}
