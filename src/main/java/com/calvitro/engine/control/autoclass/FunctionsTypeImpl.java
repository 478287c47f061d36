package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class FunctionsTypeImpl {
	private ArrayList functionList = new ArrayList();

	public void setFunction(FunctionTypeImpl value) {
		functionList.add(value);
	}

	public FunctionTypeImpl getFunction(int index) {
		if (index < 1 || index > functionList.size()) {
			return null;
		}
		return (FunctionTypeImpl) functionList.get(index - 1);
	}

	public int get_$FunctionCount() {
		return functionList.size();
	}

	public void removeFunction(int index) {
		if (index < 1 || index > functionList.size()) {
			return;
		}
		functionList.remove(index - 1);
	}
}
