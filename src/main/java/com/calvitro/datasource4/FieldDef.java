/*
 * Describes one data-source column (name, type, width and display label) and renders it as a
 * self-closing FIELD XML element through toXml. Field names are stored lower-cased by the
 * four-argument constructor and by setFieldname, which is the same lower-casing RecordData applies
 * to its value keys.
 */
package com.calvitro.datasource4;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDef implements DataSourceFieldFace
{
    private String fieldName = "";
    private String fieldType = "";
    private int fieldWidth = 0;
    private String displayName = "";
    /**
     * 取得xml节点格式
     * @return String
     */
    public String toXml()
    {
        // The type name is matched ignoring case, so fieldType must be non-null. Integer becomes
        // i4, float becomes r8, and only string adds a width attribute. For example, name qty with
        // type Integer and display Qty gives <FIELD attrname="qty" fieldtype="i4"
        // displayname="Qty"/>, with two spaces because both pieces carry one.
        String tmp = "";

        if ( fieldType.equalsIgnoreCase( "integer" ) )
            tmp = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"i4\" ";
        else if ( fieldType.equalsIgnoreCase( "float" ) )
            tmp = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"r8\" ";
        else if ( fieldType.equalsIgnoreCase( "string" ) )
            tmp = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"string\" width=\"" + fieldWidth + "\" ";
        else if ( fieldType.equalsIgnoreCase( "date" ) )
            tmp = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"date\" ";
        else if ( fieldType.equalsIgnoreCase( "datetime" ) )
            tmp = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"datetime\" ";

        // Every branch leaves the element open, so the display name and the closing /> are always
        // added here.
        tmp += " displayname=\"" + displayName + "\"/>";

        return tmp;
    }

    /**
     * getDisplayname
     *
     * @return String
     */
    public String getDisplayname()
    {
        return displayName;
    }

    public FieldDef()
    {
    }

    /**
     * FieldDef
     *
     * @param fieldname String
     * @param fieldtype String
     * @param fieldwidth int
     * @param displayname String
     */
    public FieldDef( String fieldname, String fieldtype, int fieldwidth, String displayname )
    {
        // A null name is stored as null, and any other name is lower-cased. The display label
        // falls back to the caller's original spelling, so ("OrderId", "string", 20, "") gives
        // fieldName orderid and displayName OrderId.
        fieldName = fieldname;
        if ( fieldName != null )
            fieldName = fieldName.toLowerCase();
        fieldType = fieldtype;
        fieldWidth = fieldwidth;

        if ( displayname != null && displayname.length() > 0 )
            displayName = displayname;
        else
            displayName = fieldname;
    }

    /**
     * setDisplayname
     *
     * @param value String
     */
    public void setDisplayname( String value )
    {
        displayName = value;
    }

    /**
     * getFieldname
     *
     * @return String
     */
    public String getFieldname()
    {
        return fieldName;
    }

    /**
     * setFieldname
     *
     * @param value String
     */
    public void setFieldname( String value )
    {
        // Unlike the constructor, this setter skips lower-casing for an empty value, and it stores
        // null unchanged.
        if( value!=null && value.length()>0 )
         value = value.toLowerCase();
        fieldName = value;
    }

    /**
     * getFieldtype
     *
     * @return String
     */
    public String getFieldtype()
    {
        return fieldType;
    }

    /**
     * setFieldtype
     *
     * @param value String
     */
    public void setFieldtype( String value )
    {
        // The type is stored without checks, and toXml recognises only integer, float, string,
        // date and datetime.
        fieldType = value;
    }

    /**
     * getFieldwidth
     *
     * @return int
     */
    public int getFieldwidth()
    {
        return fieldWidth;
    }

    /**
     * setFieldwidth
     *
     * @param value int
     */
    public void setFieldwidth( int value )
    {
        // toXml writes the width only for the string type.
        fieldWidth = value;
    }

}
