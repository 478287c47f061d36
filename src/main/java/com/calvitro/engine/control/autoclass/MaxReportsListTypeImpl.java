package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class MaxReportsListTypeImpl {
	private ArrayList maxReportInfoList = new ArrayList();

	public void setMaxReportInfo(MaxReportInfoTypeImpl value) {
		maxReportInfoList.add(value);
	}

	public MaxReportInfoTypeImpl getMaxReportInfo(int index) {
		if (index < 1 || index > maxReportInfoList.size()) {
			return null;
		}
		return (MaxReportInfoTypeImpl) maxReportInfoList.get(index - 1);
	}

	public int get_$MaxReportInfoCount() {
		return maxReportInfoList.size();
	}

	public void removeMaxReportInfo(int index) {
		if (index < 1 || index > maxReportInfoList.size()) {
			return;
		}
		maxReportInfoList.remove(index - 1);
	}
}
