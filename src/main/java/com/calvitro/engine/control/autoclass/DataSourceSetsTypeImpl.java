package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class DataSourceSetsTypeImpl {
	private ArrayList dataSourceList = new ArrayList();

	public void setDataSource(DataSourceTypeImpl value) {
		dataSourceList.add(value);
	}

	public DataSourceTypeImpl getDataSource(int index) {
		if (index < 1 || index > dataSourceList.size()) {
			return null;
		}
		return (DataSourceTypeImpl) dataSourceList.get(index - 1);
	}

	public int get_$DataSourceCount() {
		return dataSourceList.size();
	}

	public void removeDataSource(int index) {
		if (index < 1 || index > dataSourceList.size()) {
			return;
		}
		dataSourceList.remove(index - 1);
	}
}
