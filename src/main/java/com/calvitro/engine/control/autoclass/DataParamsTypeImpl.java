package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class DataParamsTypeImpl {
	private ArrayList dataParamList = new ArrayList();

	public void setDataParam(DataParamTypeImpl value) {
		dataParamList.add(value);
	}

	public DataParamTypeImpl getDataParam(int index) {
		if (index < 1 || index > dataParamList.size()) {
			return null;
		}
		return (DataParamTypeImpl) dataParamList.get(index - 1);
	}

	public int get_$DataParamCount() {
		return dataParamList.size();
	}

	public void removeDataParam(int index) {
		if (index < 1 || index > dataParamList.size()) {
			return;
		}
		dataParamList.remove(index - 1);
	}
}
