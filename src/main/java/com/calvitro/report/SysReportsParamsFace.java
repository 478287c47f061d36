package com.calvitro.report;

import java.util.Enumeration;

public interface SysReportsParamsFace {

	public String getParamValue(String name, boolean modify);

	/**
	 * Gives the names to pass back to getParamValue or getReportparam.
	 */
	public Enumeration getParamNames();

	public String getReportparam(String paramName);
}
