package com.calvitro.engine.control.autoclass;

public interface CommandParamType {
	public String getParamName();
	public void setParamName(String value);
	public int getParamType();
	public void setParamType(int value);
	public String get_CommandParamText();
	public void set_CommandParamText(String value);
}
