/*
 * Describes one data-source column (name, type, width and display label) and renders it as one
 * FIELD XML element. The constructor and setFieldname lower-case the field name. toXml turns the
 * type word into the fieldtype code and escapes attribute text through escapeAttr.
 */
package com.calvitro.datasource;

import com.calvitro.report.data.DataSourceFieldFace;

public class ReportField implements DataSourceFieldFace {
    private String fieldName        ="";
    private String fieldType        ="";  //  integer (i4), float (r8),
                                    //  string,
                                    //  date,
                                    //  datetime
    private int    fieldWidth       = 0;
    private String displayName      ="";
    
    public ReportField(){
    }
    /**
     * Example: ("OrderID","integer",0,"") gives fieldName orderid and displayName OrderID, because
     * the fallback uses the name as passed, before lower-casing.
     */
    public ReportField(String _fieldName, String _fieldType, int _fieldWidth, String _displayname) {
        fieldName   = _fieldName;
        if(fieldName!=null)
        	fieldName   = fieldName.toLowerCase();
        fieldType   = _fieldType;
        fieldWidth  = _fieldWidth;
        if ((_displayname != null ) && (_displayname.length() > 0 )) {
            displayName = _displayname;
        } else {
            displayName = _fieldName;
        }
    }

  /**
   * Type words match without regard to case. integer and float become i4 and r8, and only string
   * writes a width. A string field "name" of width 20 labelled Name gives <FIELD attrname="name"
   * fieldtype="string" width="20"  displayname="Name"/>.
   */
  public String toXml() {
    String rtnstr = "";
    String fieldName = escapeAttr(this.fieldName);

      if (fieldType.equalsIgnoreCase("integer")) {
          rtnstr = "<FIELD attrname=\"" + fieldName + "\" " + "fieldtype=" +"\""+ "i4" +"\"" +" ";
      }
      else if (fieldType.equalsIgnoreCase("float")) {
          rtnstr = "<FIELD attrname=\"" + fieldName + "\" " + "fieldtype=" +"\"" + "r8" +"\""+ " ";
      }
      else if (fieldType.equalsIgnoreCase("string")) {
          rtnstr = "<FIELD attrname=\"" + fieldName + "\" " + "fieldtype=" +"\"" + "string" +"\""+ " " + "width=" + "\"" + fieldWidth + "\"" +" ";
      }
      else if (fieldType.equalsIgnoreCase("date")) {
          rtnstr = "<FIELD attrname=\"" + fieldName + "\" " + "fieldtype=" + "\"" + "date" +"\"" +" ";
      }
      else if (fieldType.equalsIgnoreCase("datetime")) {
          rtnstr =  "<FIELD attrname=\"" + fieldName + "\" " + "fieldtype=" +"\""+ "datetime" +"\"" +" ";
      }
    rtnstr = rtnstr + ( " displayname=\"" + escapeAttr(displayName) + "\"" + "/>");
    return rtnstr;
  }

  /**
   * Replaces the five XML special characters with entities, so a"b becomes a&quot;b, and returns
   * null for null.
   */
  private static String escapeAttr(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public String getDisplayname() {
    return displayName;
  }

  /**
   * Unlike the constructor, this does not fall back to the field name when the label is empty.
   */
  public void setDisplayname(String displayname) {
      displayName = displayname;
  }

  public String getFieldname() {
    return fieldName;
  }

  /**
   * Null or empty names are stored unchanged, and any other name is lower-cased.
   */
  public void setFieldname(String fieldname) {
    if(fieldname!=null&&fieldname.length()>0){
    	fieldname   = fieldname.toLowerCase();
    }
    fieldName = fieldname;
  }

  public String getFieldtype() {
    return fieldType;
  }

  public void setFieldtype(String _fieldtype) {
    fieldType = _fieldtype;
  }

  public int getFieldwidth() {
    return fieldWidth;
  }

  public void setFieldwidth(int _fieldwidth) {
    fieldWidth = _fieldwidth;
  }
}
