package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class ReportFunctionsTypeImpl {
	private ArrayList reportFunctionList = new ArrayList();

	public void setReportFunction(ReportFunctionTypeImpl value) {
		reportFunctionList.add(value);
	}

	public ReportFunctionTypeImpl getReportFunction(int index) {
		if (index < 1 || index > reportFunctionList.size()) {
			return null;
		}
		return (ReportFunctionTypeImpl) reportFunctionList.get(index - 1);
	}

	public int get_$ReportFunctionCount() {
		return reportFunctionList.size();
	}

	public void removeReportFunction(int index) {
		if (index < 1 || index > reportFunctionList.size()) {
			return;
		}
		reportFunctionList.remove(index - 1);
	}
}
