package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class ReportSubmitDataImpl {
	private String reportName = null;
	private ArrayList submitKeyList = new ArrayList();

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String value) {
		this.reportName = value;
	}

	public void setSubmitKey(SubmitKeyType value) {
		submitKeyList.add(value);
	}

	public SubmitKeyType getSubmitKey(int index) {
		if (index < 1 || index > submitKeyList.size()) {
			return null;
		}
		return (SubmitKeyType) submitKeyList.get(index - 1);
	}

	public int get_$SubmitKeyCount() {
		return submitKeyList.size();
	}

	public void removeSubmitKey(int index) {
		if (index < 1 || index > submitKeyList.size()) {
			return;
		}
		submitKeyList.remove(index - 1);
	}
}
