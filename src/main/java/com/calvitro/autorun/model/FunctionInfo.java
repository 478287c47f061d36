/*
 * Wraps an engine function descriptor, passes its name, display name, message, description and
 * result type straight through, and writes them out as one XML element.
 */
package com.calvitro.autorun.model;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionInfo
{
  private FunctionTypeImpl function = null;
  /**
   * Every getter dereferences the wrapped function, so it must be non-null before any getter or
   * toXml is called.
   */
  public FunctionInfo(FunctionTypeImpl function)
  {
    this.function = function;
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

  /**
   * Builds a Function element with three attributes and two child elements, appending each value
   * as it stands.
   */
  public StringBuffer toXml()
  {
    StringBuffer xml = new StringBuffer("");
    xml.append("<Function Name=\"");
    xml.append(getName());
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
