package com.calvitro.engine.control.autoclass;

public class DataParamTypeImpl {
	private String name = null;
	private String value = null;
	private String type = null;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}
}
