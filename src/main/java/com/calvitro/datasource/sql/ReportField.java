/*
 * Describes one data-source column (name, type, width and display name) and renders it as a
 * self-closing FIELD XML element. The constructor and setFieldname store the name lowercased,
 * while the display name keeps whatever case it was given. In toXml the type string chooses the
 * fieldtype attribute, and escapeAttribute escapes each attribute value before it is inserted.
 */
package com.calvitro.datasource.sql;

import com.calvitro.report.data.DataSourceFieldFace;

public class ReportField implements DataSourceFieldFace {
    private String fieldName = "";
    private String fieldType = "";
    private int fieldWidth = 0;
    private String displayName = "";

    public ReportField() {
    }

    /**
     * A null name is kept as null. When dname is null or empty, the display name falls back to the
     * name as passed, before lowercasing: name "CustId" with dname "" gives fieldName "custid" and
     * displayName "CustId".
     */
    public ReportField(String name, String type, int width, String dname) {
        fieldName = name;
        if (fieldName != null) {
            fieldName = fieldName.toLowerCase();
        }
        fieldType = type;
        fieldWidth = width;
        if ((dname != null) && (dname.length() > 0)) {
            displayName = dname;
        }
        else {
            displayName = name;
        }
    }

    public String toXml() {
        String s = "";
        String fieldName = escapeAttribute(this.fieldName);
        // Types match case-insensitively, so "integer" also gives i4. An unrecognised type,
        // including the empty default, produces an element with no fieldtype attribute at all.
        if (fieldType.equalsIgnoreCase("INTEGER") == true) {
            s = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"i4\" ";
        }
        else if (fieldType.equalsIgnoreCase("FLOAT") == true) {
            s = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"r8\" ";
        }
        else if (fieldType.equalsIgnoreCase("STRING") == true) {
            // STRING is the only type that writes the width attribute; the other types leave
            // fieldWidth out.
            s = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"string\" width=\"" + fieldWidth + "\" ";
        }
        else if (fieldType.equalsIgnoreCase("DATE") == true) {
            s = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"date\" ";
        }
        else if (fieldType.equalsIgnoreCase("DATETIME") == true) {
            s = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"datetime\" ";
        }
        else {
            s = "<FIELD attrname=\"" + fieldName + "\" ";
        }

        // Each branch above already ends in a space, so the output has two spaces here. For
        // example, type INTEGER, name "id" and display "Id" give <FIELD attrname="id"
        // fieldtype="i4"  displayname="Id"/>.
        s = s + " displayname=\"" + escapeAttribute(displayName) + "\"/>";
        return s;
    }

    /**
     * Replaces the five XML special characters with entity references, so "a<b" becomes "a&lt;b".
     * A null input is returned as null rather than as an empty string.
     */
    private static String escapeAttribute(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public String getDisplayname() {
        return displayName;
    }

    public void setDisplayname(String dn) {
        displayName = dn;
    }

    public String getFieldname() {
        return fieldName;
    }

    /**
     * Null and empty names are stored unchanged. Unlike the constructor, this setter leaves the
     * display name as it was.
     */
    public void setFieldname(String name) {
        if ((name != null) && (name.length() > 0)) {
            name = name.toLowerCase();
        }
        fieldName = name;
    }

    public String getFieldtype() {
        return fieldType;
    }

    public void setFieldtype(String type) {
        fieldType = type;
    }

    public int getFieldwidth() {
        return fieldWidth;
    }

    public void setFieldwidth(int width) {
        fieldWidth = width;
    }
}
