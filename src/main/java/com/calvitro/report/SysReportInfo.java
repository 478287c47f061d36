package com.calvitro.report;

/**
 * A report as the engine hands it to the user's classes.
 */
public class SysReportInfo {
	/**
	 * The report and mode are kept as given; this class has no getters for them.
	 */
	private Object report = null;
	private int mode = 0;

	public SysReportInfo(Object report, int mode) {
		this.report = report;
		this.mode = mode;
	}
}
