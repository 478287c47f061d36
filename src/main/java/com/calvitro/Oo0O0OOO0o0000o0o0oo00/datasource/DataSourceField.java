/*
 * Holds the description of one data-source column (a name, a type keyword, a width and a display
 * label) and renders it as a single FIELD XML element. The constructor lower-cases the name, and
 * so does the name setter. The display label falls back to the raw, unlowered name when none is
 * given, so toXml can emit a lowercase attrname next to the caller's original label.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.datasource;

import com.calvitro.report.data.DataSourceFieldFace;

public class DataSourceField implements DataSourceFieldFace {

    //域的名称
    private String fieldName = "";
    //域的类型
    private String fieldType = "";
    //域的长度
    private int fieldWidth = 0;
    //域的显示名称
    private String displayName = "";
    
    public DataSourceField() {
    }
    /**
     * Example: ("CustName", "string", 30, "") stores the name "custname" and the display label
     * "CustName", because an empty label takes fName before lower-casing; a null fName leaves both
     * name and label null.
     */
    public DataSourceField(String fName, String fType, int fWidth, String dName) {
        fieldName = fName;
        if(fieldName != null)
            fieldName = fieldName.toLowerCase();
        fieldType = fType;
        fieldWidth = fWidth;
        if(dName != null && dName.length() > 0){
            displayName = dName;
        }else{
            displayName = fName;
        }
    }

    public String toXml()
    {
        String info = "";

        // Type keywords match case-insensitively; integer maps to i4 and float to r8, and only
        // string writes a width. Any other keyword leaves info empty, so the result is just the
        // displayname fragment with no FIELD opening, and a null fieldType throws
        // NullPointerException.
        if(fieldType.equalsIgnoreCase("integer")){
            info = "<FIELD attrname=\"" + fieldName + "\" " +
                                  "fieldtype=\"i4\" ";
        }else if(fieldType.equalsIgnoreCase("float")){
            info = "<FIELD attrname=\"" + fieldName + "\" " +
                                  "fieldtype=\"r8\" ";
        }else if(fieldType.equalsIgnoreCase("string")){
            info = "<FIELD attrname=\"" + fieldName + "\" " +
                                  "fieldtype=\"string\" width=\"" + fieldWidth +
                                  "\" ";
        }else if(fieldType.equalsIgnoreCase("date")){
            info = "<FIELD attrname=\"" + fieldName + "\" " +
                                  "fieldtype=\"date\" ";
        }else if(fieldType.equalsIgnoreCase("datetime")){
            info = "<FIELD attrname=\"" + fieldName + "\" " +
                                  "fieldtype=\"datetime\" ";
        }
        // Each branch already ends with a space, so this leading space puts two spaces before
        // displayname.
        info = info + " displayname=\"" + displayName + "\"" + "/>";
        return info;
    }

    public String getDisplayname() {
        return displayName;
    }

    public void setDisplayname(String displayName) {
        this.displayName=displayName;
    }

    public String getFieldname() {
        return fieldName;
    }

    /**
     * Unlike the constructor, this setter lower-cases only non-empty names; null or empty values
     * are stored as given.
     */
    public void setFieldname(String fieldName) {
        if(fieldName != null && fieldName.length()>0)
            fieldName = fieldName.toLowerCase();
        this.fieldName=fieldName;
    }

    public String getFieldtype() {
        return fieldType;
    }

    public void setFieldtype(String fieldType) {
        this.fieldType=fieldType;
    }

    public int getFieldwidth() {
        return fieldWidth;
    }

    public void setFieldwidth(int fieldWidth) {
        this.fieldWidth=fieldWidth;
    }
}
