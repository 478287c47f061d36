package com.calvitro.app.xml;

import com.calvitro.report.data.DataSourceFieldFace;

/**
 * <p>Title: reportApp</p>
 *
 * <p>Description: Field definition of a data source, written as XML.</p>
 *
 */

public class XmlField implements DataSourceFieldFace{

    private String fieldname = "";

    private String fieldtype = "";

    private int fieldwidth = 0;

    private String displayname = "";

    public XmlField() {
    }

    public XmlField(String pFieldname,
                    String pFieldtype,
                    int pFieldwidth,
                    String pDisplayname){
        // Lowercased so the attrname matches the keys XmlRecord stores, which are lowercased too.
        fieldname = pFieldname;
        if (fieldname != null){
            fieldname = fieldname.toLowerCase();
        }
        fieldtype = pFieldtype;
        fieldwidth = pFieldwidth;
        if (pDisplayname != null && pDisplayname.length() > 0){
            displayname = pDisplayname;
        }
        else{
            // Falls back to the name as passed, in its original case, not the lowercased field
            // name.
            displayname = pFieldname;
        }
    }

    public String toXml(){
        String xml = "";
        // The type is matched case-insensitively. For example,
        // XmlField("Amount","integer",0,null).toXml() gives <FIELD attrname="amount"
        // fieldtype="i4"  displayname="Amount"/>.
        if (fieldtype.equalsIgnoreCase("integer")){
            xml += "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"i4\" ";
        }else if (fieldtype.equalsIgnoreCase("float")){
            xml += "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"r8\" ";
        }else if (fieldtype.equalsIgnoreCase("string")){
            // Only string fields carry a width attribute.
            xml += "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"string\" width=\"" + fieldwidth + "\" ";
        }else if (fieldtype.equalsIgnoreCase("date")){
            xml += "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"date\" ";
        }else if (fieldtype.equalsIgnoreCase("datetime")){
            xml += "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"datetime\" ";
        }
        // Always appended with a leading space, which leaves a double space after the type
        // attributes.
        xml += " displayname=\"" + displayname + "\"/>";
        return xml;
    }

    /**
     * Getter: Display Name
     * @return the Display Name(String)
     */
    public String getDisplayname(){
        return displayname;
    }

    /**
     * Setter: Display Name
     * @param displayname Name for Display
     */
    public void setDisplayname(String displayname){
        this.displayname = displayname;
    }

    /**
     * Getter: Field Name
     * @return String : Name of Field
     */
    public String getFieldname(){
        return fieldname;
    }

    /**
     * Setter: Field Name
     * @param fieldname Name of Field
     */
    public void setFieldname(String fieldname){
        // A null or empty name is stored unchanged; any other name is lowercased to match the
        // constructor.
        if (fieldname != null && fieldname.length() > 0){
            fieldname = fieldname.toLowerCase();
        }
        this.fieldname = fieldname;
    }

    /**
     * Getter: Field Type
     * @return The type of Field(String)
     */
    public String getFieldtype(){
        return fieldtype;
    }

    /**
     * Setter: Field Type
     * @param fieldtype Field Type
     */
    public void setFieldtype(String fieldtype){
        this.fieldtype = fieldtype;
    }

    public int getFieldwidth(){
        return fieldwidth;
    }

    public void setFieldwidth(int fieldwidth){
        this.fieldwidth = fieldwidth;
    }

}
