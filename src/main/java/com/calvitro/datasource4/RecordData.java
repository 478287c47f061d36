/*
 * Holds one row of data-source values in a map keyed by lower-cased field name. It serialises the
 * row as a single XML element whose attributes are those fields.
 */
package com.calvitro.datasource4;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class RecordData implements DataSourceRecordFace
{
    /**
     * When rootName is non-empty, it is lower-cased and appended to the tag. For example, Sales
     * gives ROWsales, and null or empty gives plain ROW.
     */
    protected String rootName = null;

    /**
     * RecordData
     */
    public RecordData()
    {
    }



    private HashMap fieldValues = new HashMap();

    /**
     * setFieldValue
     *
     * @param fieldname String
     * @param fieldvalue String
     */
    public void setFieldValue( String fieldname, String fieldvalue )
    {
        // Lower-casing on both set and get makes lookups case-insensitive. A null field name
        // throws NullPointerException here.
        fieldname = fieldname.toLowerCase();
        fieldValues.put( fieldname, fieldvalue );
    }

    /**
     * getFieldValue
     *
     * @param fieldname String
     * @return String
     */
    public String getFieldValue( String fieldname )
    {
        fieldname = fieldname.toLowerCase();
        String tmp = ( String ) fieldValues.get( fieldname );
        return tmp;
    }

    /**
     * toXml
     *
     * @return String
     */
    public String toXml()
    {
        StringBuffer sb = new StringBuffer( "<" );
        String rowName = "ROW";
        if ( rootName != null && rootName.length() > 0 )
            rowName += rootName.toLowerCase();
        sb.append( rowName );
        // Attribute order follows HashMap iteration, not the order in which the values were set.
        Iterator iterator = fieldValues.keySet().iterator();
        String key = "";
        String value = "";
        while ( iterator.hasNext() )
        {
            key = ( String ) iterator.next();
            value = ( String ) fieldValues.get( key );
            sb.append( " " + key + "=\"" + value + "\" " );
        }
        // All data sits in attributes, so the element gets an explicit empty closing tag.
        sb.append( ">" );
        sb.append( "</" + rowName + ">" );

        return sb.toString();
    }

}
