package com.calvitro.engine.control.autoclass;

public class CommandMessageTypeImpl {
	private boolean needShow = false;
	private String commandMessageText = null;

	public boolean getNeedShow() {
		return needShow;
	}

	public void setNeedShow(boolean value) {
		this.needShow = value;
	}

	public String get_CommandMessageText() {
		return commandMessageText;
	}

	public void set_CommandMessageText(String value) {
		this.commandMessageText = value;
	}
}
