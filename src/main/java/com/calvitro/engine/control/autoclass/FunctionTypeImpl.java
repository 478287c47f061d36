package com.calvitro.engine.control.autoclass;

public class FunctionTypeImpl {
	private String name = null;
	private String displayName = null;
	private int resultType = 0;
	private String funMessage = null;
	private String funDescInfo = null;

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

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int value) {
		this.resultType = value;
	}

	public String getfunMessage() {
		return funMessage;
	}

	public void setfunMessage(String value) {
		this.funMessage = value;
	}

	public String getfunDescInfo() {
		return funDescInfo;
	}

	public void setfunDescInfo(String value) {
		this.funDescInfo = value;
	}
}
