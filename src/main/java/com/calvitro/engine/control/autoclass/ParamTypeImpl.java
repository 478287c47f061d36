package com.calvitro.engine.control.autoclass;

public class ParamTypeImpl {
	private String name = null;
	private String displayName = null;
	private int type = 0;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int value) {
		this.type = value;
	}
}
