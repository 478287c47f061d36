package com.calvitro.engine.control.autoclass;

public class MaxReportInfoTypeImpl {
	private String reportName = null;
	private String displayName = null;
	private int returnSucess = 0;
	private String runTime = null;
	private String returnDesc = null;

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String value) {
		this.reportName = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public int getReturnSucess() {
		return returnSucess;
	}

	public void setReturnSucess(int value) {
		this.returnSucess = value;
	}

	public String getRunTime() {
		return runTime;
	}

	public void setRunTime(String value) {
		this.runTime = value;
	}

	public String getreturnDesc() {
		return returnDesc;
	}

	public void setreturnDesc(String value) {
		this.returnDesc = value;
	}
}
