/*
 * Describes one column of a data source (its name, type, width and display title) and renders it
 * as one self-closing FIELD XML element. The constructor and setter lowercase field names, while
 * the display title falls back to the name as passed in. Callers therefore get case-insensitive
 * names but readable titles.
 */
package com.calvitro.datasource2;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDefinition implements DataSourceFieldFace {

  //数据字段名
  private String fieldName = "";

  //数据字段类型
  private String fieldType = "";
  //字段长度
  private int fieldWidth = 0;
  //字段显示标题
  private String displayName = "";

  public FieldDefinition() {

  }
  /**
   * The name is lowercased, but a null or empty display name falls back to the raw argument:
   * ("CustName","string",20,null) stores fieldname "custname" and displayname "CustName".
   */
  public FieldDefinition(String fieldName,String fieldType,int fieldWidth,String displayName) {
    this.fieldName = fieldName;
    if ( this.fieldName != null ) {
      this.fieldName = fieldName.toLowerCase();
    }
    this.fieldType = fieldType;
    this.fieldWidth = fieldWidth;
    if ( displayName != null && displayName.length() > 0 ) {
      this.displayName = displayName;
    }else{
      this.displayName = fieldName;
    }
  }

  /**
   * The type is matched ignoring case and mapped to i4, r8, string, date or datetime, and only
   * string emits a width; the example above gives <FIELD attrname="custname" fieldtype="string"
   * width="20"  displayname="CustName"/>, while an unmatched type leaves only the displayname
   * part.
   */
  public String toXml() {
    String attrname = "";
    if ( fieldType.equalsIgnoreCase("integer") ) {
      attrname = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"i4\" " ;
    }else if ( fieldType.equalsIgnoreCase("float") ) {
      attrname = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"r8\" " ;
    }else if ( fieldType.equalsIgnoreCase("string") ) {
      attrname = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"string\" width=\"" + fieldWidth + "\" " ;
    }else if ( fieldType.equalsIgnoreCase("date") ) {
      attrname = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"date\" " ;
    }else if ( fieldType.equalsIgnoreCase("datetime") ) {
      attrname = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"datetime\" " ;
    }
    attrname = attrname + " displayname=\"" + escapeXml(displayName) + "\"/>";
    return attrname;
  }

  /**
   * Null passes through unchanged; the ampersand is replaced first so the entities added
   * afterwards are not escaped a second time.
   */
  private static String escapeXml(String s) {
    if ( s == null ) {
      return s;
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public String getDisplayname(){
    return displayName;
  }
  
  public void setDisplayname(String displayName){
    this.displayName = displayName;
  }
  
  public String getFieldname(){
    return fieldName;
  }
  
  public void setFieldname(String fieldName){
    if ( fieldName != null && fieldName.length() > 0 ) {
      fieldName = fieldName.toLowerCase();
    }
    this.fieldName = fieldName;
  }
  
  public String getFieldtype(){
    return fieldType;
  }
  
  public void setFieldtype(String fieldType){
    this.fieldType = fieldType;
  }
  
  public int getFieldwidth(){
    return fieldWidth;
  }
  
  public void setFieldwidth(int fieldWidth){
    this.fieldWidth = fieldWidth;
  }
}
