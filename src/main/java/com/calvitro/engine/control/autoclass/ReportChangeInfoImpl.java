package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class ReportChangeInfoImpl {
	private String localNumber = null;
	private String serverNumber = null;
	private int reBuilder = 0;
	private String maxReportLocal = null;
	private ArrayList maxReportsList = new ArrayList();
	private ArrayList maxReportsListList = new ArrayList();

	public String getLocalNumber() {
		return localNumber;
	}

	public void setLocalNumber(String value) {
		this.localNumber = value;
	}

	public String getServerNumber() {
		return serverNumber;
	}

	public void setServerNumber(String value) {
		this.serverNumber = value;
	}

	public int getReBuilder() {
		return reBuilder;
	}

	public void setReBuilder(int value) {
		this.reBuilder = value;
	}

	public String getMaxReportLocal() {
		return maxReportLocal;
	}

	public void setMaxReportLocal(String value) {
		this.maxReportLocal = value;
	}

	public void setMaxReports(MaxReportsType value) {
		maxReportsList.add(value);
	}

	public MaxReportsType getMaxReports(int index) {
		if (index < 1 || index > maxReportsList.size()) {
			return null;
		}
		return (MaxReportsType) maxReportsList.get(index - 1);
	}

	public int get_$MaxReportsCount() {
		return maxReportsList.size();
	}

	public void removeMaxReports(int index) {
		if (index < 1 || index > maxReportsList.size()) {
			return;
		}
		maxReportsList.remove(index - 1);
	}

	public void setMaxReportsList(MaxReportsListTypeImpl value) {
		maxReportsListList.add(value);
	}

	public MaxReportsListTypeImpl getMaxReportsList(int index) {
		if (index < 1 || index > maxReportsListList.size()) {
			return null;
		}
		return (MaxReportsListTypeImpl) maxReportsListList.get(index - 1);
	}

	public int get_$MaxReportsListCount() {
		return maxReportsListList.size();
	}

	public void removeMaxReportsList(int index) {
		if (index < 1 || index > maxReportsListList.size()) {
			return;
		}
		maxReportsListList.remove(index - 1);
	}
}
