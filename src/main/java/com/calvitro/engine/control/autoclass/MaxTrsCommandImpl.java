package com.calvitro.engine.control.autoclass;

import java.util.ArrayList;

public class MaxTrsCommandImpl {
	private String command = null;
	private boolean commandResult = false;
	private ArrayList commandParamsList = new ArrayList();
	private ArrayList commandMessageList = new ArrayList();

	public String getCommand() {
		return command;
	}

	public void setCommand(String value) {
		this.command = value;
	}

	public boolean getCommandResult() {
		return commandResult;
	}

	public void setCommandResult(boolean value) {
		this.commandResult = value;
	}

	public void setCommandParams(CommandParamsTypeImpl value) {
		commandParamsList.add(value);
	}

	public CommandParamsTypeImpl getCommandParams(int index) {
		if (index < 1 || index > commandParamsList.size()) {
			return null;
		}
		return (CommandParamsTypeImpl) commandParamsList.get(index - 1);
	}

	public int get_$CommandParamsCount() {
		return commandParamsList.size();
	}

	public void removeCommandParams(int index) {
		if (index < 1 || index > commandParamsList.size()) {
			return;
		}
		commandParamsList.remove(index - 1);
	}

	public void setCommandMessage(CommandMessageTypeImpl value) {
		commandMessageList.add(value);
	}

	public CommandMessageTypeImpl getCommandMessage(int index) {
		if (index < 1 || index > commandMessageList.size()) {
			return null;
		}
		return (CommandMessageTypeImpl) commandMessageList.get(index - 1);
	}

	public int get_$CommandMessageCount() {
		return commandMessageList.size();
	}

	public void removeCommandMessage(int index) {
		if (index < 1 || index > commandMessageList.size()) {
			return;
		}
		commandMessageList.remove(index - 1);
	}
}
