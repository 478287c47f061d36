package com.calvitro.engine.datasource;

import com.calvitro.report.data.DataSourceRecordFace;

import java.util.HashMap;
import java.util.Iterator;

public class DataRecord implements DataSourceRecordFace{

	/**
	 * Optional suffix appended (lower-cased) to the row tag in toXml
	 */
	protected String tableName = null;
	private HashMap values = new HashMap();

	public DataRecord() {
	}

	/**
	 * Add the passed in field value pair to the values collection
	 * @param	fieldName	String
	 * @param	fieldValue	String
	 */
	public void setFieldValue(String fieldName, String fieldValue) {
		// Keys are kept lower-cased, as getFieldValue does, so lookups ignore case and a later set
		// under differently cased names replaces the value. A null name throws.
		fieldName = fieldName.toLowerCase();
		values.put(fieldName, fieldValue);
	}

	/**
	 *
	 * @param	fieldName	String
	 * @return	String the value of the field within the value collection
	 */
	public String getFieldValue(String fieldName) {
		fieldName = fieldName.toLowerCase();
		return ((String)values.get(fieldName));
	}

	/**
	 * Output an xml representation of the current data row
	 * @return String the xml representation of the datarow
	 */
	public String toXml() {
		StringBuffer sb = new StringBuffer("<");
		String rowTag = "ROW";
		if (tableName != null && tableName.length() > 0) {
			// No separator is added: table "Orders" gives tag "ROWorders".
			rowTag = rowTag + tableName.toLowerCase();
		}
		sb.append(rowTag);
		Iterator keys = values.keySet().iterator();
		String key = "", value = "";

		// Attribute order follows HashMap iteration, not the order fields were set.
		while (keys.hasNext()) {
			key = (String) keys.next();
			value = (String) values.get(key);
			sb.append(" " + key + "=\"" + value + "\" ");
		}

		sb.append(">");
		sb.append("</" + rowTag + ">");

		return sb.toString();
	}
}
