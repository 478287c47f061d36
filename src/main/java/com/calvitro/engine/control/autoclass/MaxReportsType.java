package com.calvitro.engine.control.autoclass;

public interface MaxReportsType {
	public int getReportState();
	public void setReportState(int value);
	public String getreportDesc();
	public void setreportDesc(String value);
	public String newget_$reportDesc();
}
