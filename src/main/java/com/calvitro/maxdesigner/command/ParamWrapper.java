/*
 * Wraps a parameter definition so that its type code can be shown as a name and a raw input string
 * can be turned into an SQL literal for that type. It can also write the parameter and its stored
 * value as one XML element. formatValue stores nothing; toXml writes whatever setValue last
 * stored.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.maxreport.project.TextFileUtil;

public class ParamWrapper {

  private ParamTypeImpl param = null;


  /**
   * Empty until setValue is called.
   */
  private String value = "";

  public ParamWrapper(ParamTypeImpl a_Param){
    param = a_Param;
  }

  public String getName(){
    return param.getName();
  }

  public int getType(){
    return param.getType();
  }

  public String getTypeName(){
    // Type codes outside 0 to 4 fall back to "String".
    String rc = "String";
    switch(this.param.getType()){
      case 0 :
        rc = "Integer"; break;
      case 1 :
        rc = "Float"; break;
      case 2 :
        rc = "String"; break;
      case 3 :
        rc = "Date"; break;
      case 4 :
        rc = "Arrary"; break;
    }
    return rc;
  }

  public String getDisplayName(){
    return param.getDisplayName();
  }

  /**
   * Type codes outside 0 to 4 return the input unchanged. For example, type 2 with O'Brien gives
   * 'O''Brien', and type 0 with "1,x" gives null.
   */
  public String formatValue(String value){

    String rc = value;
    switch(this.param.getType()){
      case 0 :
        rc = checkNumber(value); break;
      case 1 :
        rc =  checkNumber(value); break;
      case 2 :
        rc =  "'" + escapeQuotes(value) + "'"; break;
      case 3 :
        rc =  "to_date('" + escapeQuotes(value) + "','YYYY-MM-DD')"; break;
      case 4 :
        rc = checkList(value); break;
    }
    return rc;

  }

  private static String escapeQuotes(String v){
    return v == null ? null : v.replace("'", "''");
  }

  // numbers only, several joined by commas; anything else gives null
  private static String checkNumber(String v){
    // Null or blank input is returned as it is, not as null.
    if (v == null || v.trim().length() == 0) return v;
    String[] items = v.trim().split(",");
    try {
      // Each item only has to parse, and the number itself is dropped. An empty item, as in
      // "1,,2", throws and so gives null.
      for (int i = 0; i < items.length; i++) new java.math.BigDecimal(items[i].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    return v.trim();
  }

  // numbers or quoted strings, several joined by commas; anything else gives null
  private static String checkList(String v){
    if (v == null || v.trim().length() == 0) return v;
    // An item is a quoted string with doubled inner quotes or a signed integer or decimal, with
    // spaces around it allowed. For example, " 1, 'a''b' " matches.
    String item = "\\s*('([^']|'')*'|[-+]?[0-9]+(\\.[0-9]+)?)\\s*";
    return v.matches(item + "(," + item + ")*") ? v.trim() : null;
  }

  public void setValue(String v){
    this.value = v;
  }

  public StringBuffer toXml(){

    StringBuffer reuslt = new StringBuffer("");
    reuslt.append("<Param Name=\"");
    reuslt.append(TextFileUtil.escapeXml(this.getName()));
    reuslt.append("\" DisplayName=\"");
    reuslt.append(TextFileUtil.escapeXml(this.getDisplayName()));
    reuslt.append("\" Type=\"");
    reuslt.append(this.getType());
    reuslt.append("\" Value=\"");
    reuslt.append(TextFileUtil.escapeXml(value));
    reuslt.append("\" />");

    return reuslt;
  }

}
