package com.calvitro.report;

public interface SysReportSubmitFace {

	public String getSubmitReportName();

	public void FistSubmitData();

	public boolean HasmoreSubmitData();

	public void NextSubmitData();

	public String getSubmitDataKey();

	public String getSubmitDataValue(String Fieldname);

	public Object[] getSubmitDataFields();
}
