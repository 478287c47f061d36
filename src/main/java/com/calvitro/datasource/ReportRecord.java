/*
 * Holds one data row as pairs of field name and string value, and writes it as an empty XML
 * element with each field as an attribute. Field names are lower-cased on both set and get, so
 * access ignores case.
 */
package com.calvitro.datasource;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class ReportRecord implements DataSourceRecordFace{
    protected String tableName = null;

    private HashMap values;

    public ReportRecord() {
        values = new HashMap();
    }

    /**
     * fieldname must not be null, because it is lower-cased before use.
     */
    public void setFieldValue(String fieldname,String fieldvalue){
    	fieldname = fieldname.toLowerCase();
    	values.put(fieldname,fieldvalue);
    }

    public String getFieldValue(String fieldname){
    	fieldname = fieldname.toLowerCase();
    	return (String) values.get(fieldname);
    }

    public String toXml() {
        StringBuffer buf = new StringBuffer();
        String rootname = "ROW";
        Iterator iter ;
        String key      = "";
        String value    = "";

        // The element name is ROW followed by the lower-cased table name, so table Orders with id
        // 7 gives <ROWorders id="7" ></ROWorders>.
        if (this.tableName != null && this.tableName.length() > 0) {
            rootname = rootname + this.tableName.toLowerCase();
        }
        buf.append("<" + rootname);
        // Attribute order follows the HashMap, keys are written without escaping, and a null value
        // is written as the text null.
        iter  = values.keySet().iterator();
        while(iter.hasNext()){
          key   = (String)iter.next();
          value = (String)values.get(key);
          buf.append(" " + key + "=\"" + escapeAttr(value) + "\" ");
        }
        buf.append(">");
        buf.append("</" + rootname +">");
        return buf.toString();
    }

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
}
