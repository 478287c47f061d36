package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class SysReportsImpl {
	private String sysversion = null;
	private String productType = null;
	private ArrayList reportsList = new ArrayList();
	private ArrayList paramsList = new ArrayList();
	private ArrayList dataSourceSetsList = new ArrayList();
	private ArrayList functionsList = new ArrayList();

	public String getSysversion() {
		return sysversion;
	}

	public void setSysversion(String value) {
		this.sysversion = value;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String value) {
		this.productType = value;
	}

	public void setReports(ReportsTypeImpl value) {
		reportsList.add(value);
	}

	public ReportsTypeImpl getReports(int index) {
		if (index < 1 || index > reportsList.size()) {
			return null;
		}
		return (ReportsTypeImpl) reportsList.get(index - 1);
	}

	public int get_$ReportsCount() {
		return reportsList.size();
	}

	public void removeReports(int index) {
		if (index < 1 || index > reportsList.size()) {
			return;
		}
		reportsList.remove(index - 1);
	}

	public void setParams(ParamsTypeImpl value) {
		paramsList.add(value);
	}

	public ParamsTypeImpl getParams(int index) {
		if (index < 1 || index > paramsList.size()) {
			return null;
		}
		return (ParamsTypeImpl) paramsList.get(index - 1);
	}

	public int get_$ParamsCount() {
		return paramsList.size();
	}

	public void removeParams(int index) {
		if (index < 1 || index > paramsList.size()) {
			return;
		}
		paramsList.remove(index - 1);
	}

	public void setDataSourceSets(DataSourceSetsTypeImpl value) {
		dataSourceSetsList.add(value);
	}

	public DataSourceSetsTypeImpl getDataSourceSets(int index) {
		if (index < 1 || index > dataSourceSetsList.size()) {
			return null;
		}
		return (DataSourceSetsTypeImpl) dataSourceSetsList.get(index - 1);
	}

	public int get_$DataSourceSetsCount() {
		return dataSourceSetsList.size();
	}

	public void removeDataSourceSets(int index) {
		if (index < 1 || index > dataSourceSetsList.size()) {
			return;
		}
		dataSourceSetsList.remove(index - 1);
	}

	public void setFunctions(FunctionsTypeImpl value) {
		functionsList.add(value);
	}

	public FunctionsTypeImpl getFunctions(int index) {
		if (index < 1 || index > functionsList.size()) {
			return null;
		}
		return (FunctionsTypeImpl) functionsList.get(index - 1);
	}

	public int get_$FunctionsCount() {
		return functionsList.size();
	}

	public void removeFunctions(int index) {
		if (index < 1 || index > functionsList.size()) {
			return;
		}
		functionsList.remove(index - 1);
	}
}
