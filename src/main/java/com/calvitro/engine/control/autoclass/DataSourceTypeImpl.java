package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class DataSourceTypeImpl {
	private String sourceName = null;
	private String sourceInstanceName = null;
	private String expandClass = null;
	private int type = 0;
	private String parentSourceName = null;
	private String useDataBase = null;
	private String sourceDesc = null;
	private ArrayList mastSourceList = new ArrayList();
	private ArrayList dataParamsList = new ArrayList();

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String value) {
		this.sourceName = value;
	}

	public String getSourceInstanceName() {
		return sourceInstanceName;
	}

	public void setSourceInstanceName(String value) {
		this.sourceInstanceName = value;
	}

	public String getExpandClass() {
		return expandClass;
	}

	public void setExpandClass(String value) {
		this.expandClass = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int value) {
		this.type = value;
	}

	public String getParentSourceName() {
		return parentSourceName;
	}

	public void setParentSourceName(String value) {
		this.parentSourceName = value;
	}

	public String getUseDataBase() {
		return useDataBase;
	}

	public void setUseDataBase(String value) {
		this.useDataBase = value;
	}

	public String getsourceDesc() {
		return sourceDesc;
	}

	public void setsourceDesc(String value) {
		this.sourceDesc = value;
	}

	public void setMastSource(MastSourceTypeImpl value) {
		mastSourceList.add(value);
	}

	public MastSourceTypeImpl getMastSource(int index) {
		if (index < 1 || index > mastSourceList.size()) {
			return null;
		}
		return (MastSourceTypeImpl) mastSourceList.get(index - 1);
	}

	public int get_$MastSourceCount() {
		return mastSourceList.size();
	}

	public void removeMastSource(int index) {
		if (index < 1 || index > mastSourceList.size()) {
			return;
		}
		mastSourceList.remove(index - 1);
	}

	public void setDataParams(DataParamsTypeImpl value) {
		dataParamsList.add(value);
	}

	public DataParamsTypeImpl getDataParams(int index) {
		if (index < 1 || index > dataParamsList.size()) {
			return null;
		}
		return (DataParamsTypeImpl) dataParamsList.get(index - 1);
	}

	public int get_$DataParamsCount() {
		return dataParamsList.size();
	}

	public void removeDataParams(int index) {
		if (index < 1 || index > dataParamsList.size()) {
			return;
		}
		dataParamsList.remove(index - 1);
	}
}
