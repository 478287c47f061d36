package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class ReportParamsTypeImpl {
	private ArrayList reportParamList = new ArrayList();

	public void setReportParam(ReportParamTypeImpl value) {
		reportParamList.add(value);
	}

	public ReportParamTypeImpl getReportParam(int index) {
		if (index < 1 || index > reportParamList.size()) {
			return null;
		}
		return (ReportParamTypeImpl) reportParamList.get(index - 1);
	}

	public int get_$ReportParamCount() {
		return reportParamList.size();
	}

	public void removeReportParam(int index) {
		if (index < 1 || index > reportParamList.size()) {
			return;
		}
		reportParamList.remove(index - 1);
	}
}
