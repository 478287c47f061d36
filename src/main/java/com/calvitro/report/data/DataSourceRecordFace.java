package com.calvitro.report.data;

public interface DataSourceRecordFace {

	/**
	 * Values are strings keyed by field name, whatever the field's type.
	 */
	public void setFieldValue(String name, String value);

	public String getFieldValue(String name);

	public String toXml();
}
