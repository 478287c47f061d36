/*
 * Holds one row's values in a map keyed by lowercased field name and renders them as attributes of
 * an empty ROW element. Because setFieldValue and getFieldValue both lowercase the name, lookups
 * ignore case. A null name makes toLowerCase throw a NullPointerException.
 */
package com.calvitro.datasource.sql;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class ReportRecord implements DataSourceRecordFace {
    protected String rowName = null;
    private HashMap fields = new HashMap();


    public void setFieldValue(String name, String value) {
        name = name.toLowerCase();
        fields.put(name, value);
    }

    public String getFieldValue(String name) {
        name = name.toLowerCase();
        return (String) fields.get(name);
    }


    public String toXml() {
        StringBuffer sb = new StringBuffer("<");
        String tagName = "ROW";
        // A non-empty rowName is lowercased and appended directly, so rowName "Detail" produces
        // the tag ROWdetail.
        if (rowName != null && rowName.length() > 0) {
            tagName = tagName + rowName.toLowerCase();
        }
        sb.append(tagName);
        // The attributes follow HashMap iteration order, so their order in the output is not
        // fixed.
        Iterator iter = fields.keySet().iterator();
        String key = "";
        String value = "";
        while (iter.hasNext()) {
            key = (String) iter.next();
            value = (String) fields.get(key);
            sb.append(" " + key + "=\"" + value + "\" ");
        }
        sb.append(">");
        sb.append("</" + tagName + ">");
        return sb.toString();
    }
}
