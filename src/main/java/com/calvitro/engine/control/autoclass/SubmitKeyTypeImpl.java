package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class SubmitKeyTypeImpl implements SubmitKeyType {
	private String keyValue = null;
	private ArrayList submitValueList = new ArrayList();

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String value) {
		this.keyValue = value;
	}

	public void setSubmitValue(SubmitValueTypeImpl value) {
		submitValueList.add(value);
	}

	public SubmitValueTypeImpl getSubmitValue(int index) {
		if (index < 1 || index > submitValueList.size()) {
			return null;
		}
		return (SubmitValueTypeImpl) submitValueList.get(index - 1);
	}

	public int get_$SubmitValueCount() {
		return submitValueList.size();
	}

	public void removeSubmitValue(int index) {
		if (index < 1 || index > submitValueList.size()) {
			return;
		}
		submitValueList.remove(index - 1);
	}
}
