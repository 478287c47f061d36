/*
 * Keeps a record's string fields under lower-cased names, so lookups ignore case. Those fields can
 * be rendered as one empty XML element whose attributes are the fields.
 */
package com.calvitro.reportengine.xmlrecord;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class XmlRecord implements DataSourceRecordFace
{
    /**
     * Suffix for the element name in toXml. No method here assigns it.
     */
    protected String rootName = null;
    private HashMap attributes = new HashMap();

    public XmlRecord()
    {
        super();
    }

    /**
     * "Name" and "NAME" share one entry, and a later value replaces an earlier one.
     */
    public void setFieldValue(String name, String value)
    {
        name = name.toLowerCase();
        this.attributes.put(name, value);

    }

    /**
     * Returns null for a field that was never set.
     */
    public String getFieldValue(String name)
    {
        name = name.toLowerCase();
        return (String) this.attributes.get(name);
    }

    public String toXml()
    {
        StringBuffer xml = new StringBuffer("<");
        // For example, rootName "Item" yields the element ROWitem, while a null or empty rootName
        // leaves plain ROW.
        String rootName = "ROW";
        if ((this.rootName != null) && (this.rootName.length() > 0))
            rootName += this.rootName.toLowerCase();
        xml.append(rootName);
        // HashMap iteration leaves attribute order unspecified.
        Iterator keyIte = this.attributes.keySet().iterator();
        String key = "";
        String value = "";
        while (keyIte.hasNext())
        {
            key = (String) keyIte.next();
            value = (String) this.attributes.get(key);
            // Values are escaped but keys are not, and a null value appears as the text null. A
            // field x=1 renders as <ROW x="1" ></ROW>.
            xml.append(" " + key + "=\"" + escapeXml(value) + "\" ");
        }
        xml.append(">");
        xml.append("</" + rootName + ">");
        return xml.toString();
    }

    // Escapes characters that would break out of an XML attribute value
    private static String escapeXml(String text)
    {
        // Null passes through unchanged, so the caller's concatenation decides its rendering.
        if (text == null)
            return null;
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
