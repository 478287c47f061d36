package com.calvitro.report;

/**
 * A report project as the project list hands it out.
 */
public class SysProjectInfo {
	/**
	 * The project and mode are kept as given; this class has no getters for them.
	 */
	private Object project = null;
	private int mode = 0;

	public SysProjectInfo(Object project, int mode) {
		this.project = project;
		this.mode = mode;
	}
}
