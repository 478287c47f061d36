package com.calvitro.report.data;

/**
 * One column of a data source, with a name, type, width and display name, each settable.
 */
public interface DataSourceFieldFace {

	public String toXml();

	public String getFieldname();

	public void setFieldname(String name);

	public String getFieldtype();

	public void setFieldtype(String type);

	public int getFieldwidth();

	public void setFieldwidth(int width);

	public String getDisplayname();

	public void setDisplayname(String dn);
}
