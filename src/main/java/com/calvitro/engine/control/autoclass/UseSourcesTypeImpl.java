package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class UseSourcesTypeImpl {
	private ArrayList useSourceList = new ArrayList();

	public void setUseSource(UseSourceTypeImpl value) {
		useSourceList.add(value);
	}

	public UseSourceTypeImpl getUseSource(int index) {
		if (index < 1 || index > useSourceList.size()) {
			return null;
		}
		return (UseSourceTypeImpl) useSourceList.get(index - 1);
	}

	public int get_$UseSourceCount() {
		return useSourceList.size();
	}

	public void removeUseSource(int index) {
		if (index < 1 || index > useSourceList.size()) {
			return;
		}
		useSourceList.remove(index - 1);
	}
}
