package com.calvitro.engine.control.autoclass;

public class SysCommandImpl {
	private boolean runSatte = false;
	private int resultState = 0;
	private int pageCount = 0;
	private String sysCommandResult = null;

	public boolean getRunSatte() {
		return runSatte;
	}

	public void setRunSatte(boolean value) {
		this.runSatte = value;
	}

	public int getResultState() {
		return resultState;
	}

	public void setResultState(int value) {
		this.resultState = value;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int value) {
		this.pageCount = value;
	}

	public String getsysCommandResult() {
		return sysCommandResult;
	}

	public void setsysCommandResult(String value) {
		this.sysCommandResult = value;
	}
}
