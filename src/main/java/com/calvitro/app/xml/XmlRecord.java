package com.calvitro.app.xml;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Description: Record of a data source, written as an XML row.</p>
 *
 */
public class XmlRecord implements DataSourceRecordFace {
    /**
     * Constructor
     */
    public XmlRecord() {
    }

    /**
     * suffix of row
     */
    protected String rowSuffix = null;
    /** Associative map with field names and values */
    private HashMap values = new HashMap();

    /**
     * Setter: Value of Field
     * @param name String
     * @param value String
     */
    public void setFieldValue(String name, String value) {
        // Keys are lowercased on both set and get, so lookups ignore case and "Name" overwrites
        // "name". A null name throws NullPointerException.
        name = name.toLowerCase();
        values.put(name, value);
    }

    /**
     * Getter : Value of Field
     * @param name String
     * @return String
     */
    public String getFieldValue(String name) {
        name = name.toLowerCase();
        return (String)values.get(name);
    }

    /**
     * Print Report to xml
     * @return String
     */
    public String toXml() {
        StringBuffer xml = new StringBuffer("<");
        String rowName = "ROW";
        // The suffix is lowercased, so "A" gives the element name "ROWa".
        if (rowSuffix!=null && rowSuffix.length()>0) {
            rowName+=rowSuffix.toLowerCase();
        }
        xml.append(rowName);
        // HashMap order is unspecified, so the order of the attributes can vary between runs.
        Iterator iter = values.keySet().iterator();
        String currentKey = "";
        String currentVal = "";
        while (iter.hasNext()) {
            currentKey = (String)iter.next();
            currentVal = (String)values.get(currentKey);
            xml.append(" " + currentKey + "=\"" + currentVal + "\" ");
        }
        xml.append(">");
        // The element is always empty; values travel only as attributes.
        xml.append("</" + rowName + ">");

        return xml.toString();
    }
}
