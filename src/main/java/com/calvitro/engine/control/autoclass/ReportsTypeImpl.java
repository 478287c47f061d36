package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class ReportsTypeImpl {
	private ArrayList reportList = new ArrayList();

	public void setReport(ReportTypeImpl value) {
		reportList.add(value);
	}

	public ReportTypeImpl getReport(int index) {
		if (index < 1 || index > reportList.size()) {
			return null;
		}
		return (ReportTypeImpl) reportList.get(index - 1);
	}

	public int get_$ReportCount() {
		return reportList.size();
	}

	public void removeReport(int index) {
		if (index < 1 || index > reportList.size()) {
			return;
		}
		reportList.remove(index - 1);
	}
}
