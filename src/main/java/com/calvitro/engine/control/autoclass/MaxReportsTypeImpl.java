package com.calvitro.engine.control.autoclass;

public class MaxReportsTypeImpl implements MaxReportsType {
	private int reportState = 0;
	private String reportDesc = null;

	public int getReportState() {
		return reportState;
	}

	public void setReportState(int value) {
		this.reportState = value;
	}

	public String getreportDesc() {
		return reportDesc;
	}

	public void setreportDesc(String value) {
		this.reportDesc = value;
	}

	public String newget_$reportDesc() {
		return reportDesc;
	}
}
