/*
 * Exposes a function type's name, display name, result type, message and description through
 * getters that read straight from the wrapped FunctionTypeImpl, and renders them as one Function
 * XML element.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.report;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionInfo {

   private FunctionTypeImpl functionType = null;

   public FunctionInfo(FunctionTypeImpl functionType) {
     this.functionType = functionType;
   }

   public String getName() {
     return functionType.getName();
   }

   public String getDisplayName() {
     return functionType.getDisplayName();
   }

   public String getFunMessage() {
     return functionType.getfunMessage();
   }

   public String getFunDescInfo() {
     return functionType.getfunDescInfo();
   }

   public int getResultType() {
     return functionType.getResultType();
   }

   /**
    * Builds a Function element with Name, DisplayName and ResultType attributes and FunMessage and
    * FunDescInfo child elements; a null functionType makes this and every getter throw
    * NullPointerException.
    */
   public StringBuffer toXml() {
    StringBuffer sb = new StringBuffer("");
    sb.append("<Function Name=\"");
    sb.append(getName());
    sb.append("\" DisplayName=\"");
    sb.append(getDisplayName());
    sb.append("\" ResultType=\"");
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
