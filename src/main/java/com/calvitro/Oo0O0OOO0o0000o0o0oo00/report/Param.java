/*
 * Wraps a ParamTypeImpl together with a string value. It exposes the parameter's name, display
 * name and numeric type code, turns raw input into SQL literal text according to that code, and
 * writes the parameter as an XML Param element. Type codes 0 to 4 pick number, string, date or
 * list handling.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.report;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

public class Param{
  /**
   * Every getter reads this without a check, so the constructor must be given a non-null type.
   */
  private ParamTypeImpl paramType = null;
  private String value = "";

  public Param(ParamTypeImpl paramType) {
    this.paramType = paramType;
  }

  public String getName() {
     return paramType.getName();
  }

  public int getType() {
    return paramType.getType();
  }

  public String getTypeName() {
   // Codes outside 0 to 4 are reported as String.
   switch(paramType.getType()) {
     case 0:return "Integer";
     case 1:return "Float";
     case 2:return "String";
     case 3:return "Date";
     case 4:return "Arrary";
     default:return "String";
   }
  }

  public String getDisplayName() {
   return paramType.getDisplayName();
  }

  /**
   * For example, type 2 turns O'Neil into 'O''Neil', type 0 keeps "1, 2", and type 0 turns "1;2"
   * into null.
   */
  public String formatValue(String oValue) {
   switch(paramType.getType()) {
     case 0: return checkNumber(oValue);
     case 1: return checkNumber(oValue);
     case 2: return "'"+escapeQuotes(oValue)+"'";
     case 3: return "to_date('"+escapeQuotes(oValue)+"','YYYY-MM-DD')";
     case 4: return checkList(oValue);
     default:return oValue;
   }
  }

  // doubles single quotes so the value stays inside the SQL literal
  private static String escapeQuotes(String s) {
    return s==null ? null : s.replace("'", "''");
  }

  // numbers only, several joined by commas; anything else gives null
  private static String checkNumber(String s) {
    // A null or blank input is passed back unchanged.
    if (s==null || s.trim().length()==0) return s;
    String[] items = s.trim().split(",");
    try {
      // The BigDecimal constructor throws on any non-numeric item, so "1,x" gives null.
      for (int i=0; i<items.length; i++) new java.math.BigDecimal(items[i].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    return s.trim();
  }

  // numbers or quoted strings, several joined by commas; anything else gives null
  private static String checkList(String s) {
    if (s==null || s.trim().length()==0) return s;
    // An item is either a quoted string that may hold doubled quotes, or a signed integer or
    // decimal, with spaces allowed around it; "'a''b', -3.5" matches.
    String item = "\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
    return s.matches(item+"(,"+item+")*") ? s.trim() : null;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public StringBuffer toXml() {
    StringBuffer sb = new StringBuffer("");
    sb.append("<Param Name=\"");
    sb.append(getName());
    sb.append("\" DisplayName=\"");
    sb.append(getDisplayName());
    sb.append("\" Type=\"");
    // The numeric code is written here, not the name from getTypeName.
    sb.append(getType());
    sb.append("\" Value=\"");
    sb.append(value);
    sb.append("\" />");

    return sb;
  }
}
