package com.calvitro.engine.control.autoclass;

public class ReportParamTypeImpl {
	private String name = null;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}
}
