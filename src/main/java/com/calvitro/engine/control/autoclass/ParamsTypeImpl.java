package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class ParamsTypeImpl {
	private ArrayList paramList = new ArrayList();

	public void setParam(ParamTypeImpl value) {
		paramList.add(value);
	}

	public ParamTypeImpl getParam(int index) {
		if (index < 1 || index > paramList.size()) {
			return null;
		}
		return (ParamTypeImpl) paramList.get(index - 1);
	}

	public int get_$ParamCount() {
		return paramList.size();
	}

	public void removeParam(int index) {
		if (index < 1 || index > paramList.size()) {
			return;
		}
		paramList.remove(index - 1);
	}
}
