package com.calvitro.engine.control.autoclass;

public class CommandParamTypeImpl implements CommandParamType {
	private String paramName = null;
	private int paramType = 0;
	private String commandParamText = null;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String value) {
		this.paramName = value;
	}

	public int getParamType() {
		return paramType;
	}

	public void setParamType(int value) {
		this.paramType = value;
	}

	public String get_CommandParamText() {
		return commandParamText;
	}

	public void set_CommandParamText(String value) {
		this.commandParamText = value;
	}
}
