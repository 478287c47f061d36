/*
 * Holds one data source field's name, type, width and display name and renders it as a
 * self-closing FIELD XML element; the constructor and the name setter both store the name
 * lower-cased.
 */
package com.calvitro.engine.datasource;

import com.calvitro.report.data.DataSourceFieldFace;

public class DataField implements DataSourceFieldFace{

	private String fieldname = "";
	private String fieldtype = "";
	private int fieldwidth = 0;
	private String displayname = "";

	public DataField() {

	}

	/**
	 * If both displayname and fieldname are null, displayname ends up null.
	 */
	public DataField(String fieldname, String fieldtype, int fieldwidth,String displayname) {
		this.fieldname = fieldname;
		if (this.fieldname != null)
			this.fieldname = this.fieldname.toLowerCase();
		this.fieldtype = fieldtype;
		this.fieldwidth = fieldwidth;
		// falls back to the field name as passed in, not lower-cased
		if (displayname != null && displayname.length() > 0)
			this.displayname = displayname;
		else
			this.displayname = fieldname;
	}

	public String toXml() {
	    String xml = "";

	    // Type names match case-insensitively, and width is written only for string, e.g. integer
	    // "qty" with display "Qty" gives <FIELD attrname="qty" fieldtype="i4"
	    // displayname="Qty"/>. Any other type leaves xml empty, and a null fieldtype throws
	    // NullPointerException here.
	    if (fieldtype.equalsIgnoreCase("integer"))
	      xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"i4\" ";

	    else if (fieldtype.equalsIgnoreCase("float"))
	      xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"r8\" ";

	    else if (fieldtype.equalsIgnoreCase("string"))
	      xml =
	          "<FIELD attrname=\"" + fieldname +
	          "\" fieldtype=\"string\" width=\"" + fieldwidth + "\" ";

	    else if (fieldtype.equalsIgnoreCase("date"))
	      xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"date\" ";

	    else if (fieldtype.equalsIgnoreCase("datetime"))
	      xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"datetime\" ";

	    // Appended for every type, so an unrecognised type yields only the displayname attribute.
	    xml = xml + " displayname=\"" + displayname + "\"" + "/>";
	    return xml;
	}


	public String getDisplayname() {
		return displayname;
	}

	/**
	 * Unlike the constructor, an empty value does not fall back to the field name.
	 */
	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}


	public String getFieldname() {
		return fieldname;
	}

	/**
	 * Null or empty names are stored unchanged.
	 */
	public void setFieldname(String fieldname) {
		if (fieldname != null && fieldname.length() > 0)
			fieldname = fieldname.toLowerCase();
		this.fieldname = fieldname;
	}

	public String getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(String fieldtype) {
		this.fieldtype = fieldtype;
	}

	public int getFieldwidth() {
		return fieldwidth;
	}

	public void setFieldwidth(int fieldwidth) {
		this.fieldwidth = fieldwidth;
	}
}
