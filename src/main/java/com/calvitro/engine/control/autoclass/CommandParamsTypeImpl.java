package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class CommandParamsTypeImpl {
	private ArrayList commandParamList = new ArrayList();

	public void setCommandParam(CommandParamType value) {
		commandParamList.add(value);
	}

	public CommandParamType getCommandParam(int index) {
		if (index < 1 || index > commandParamList.size()) {
			return null;
		}
		return (CommandParamType) commandParamList.get(index - 1);
	}

	public int get_$CommandParamCount() {
		return commandParamList.size();
	}

	public void removeCommandParam(int index) {
		if (index < 1 || index > commandParamList.size()) {
			return;
		}
		commandParamList.remove(index - 1);
	}
}
