package com.calvitro.report;

import java.util.HashMap;

public interface SysReportsListFace {

	/**
	 * The tests expect lower-case keys, such as "dailysales", even for mixed-case report names.
	 */
	public HashMap getMaxReportsList();

	public boolean updateMaxReports(String prjname);

	public SysReportInfo getMaxReport(String reportName);

	public String getMaxReportFileName(String reportName);

	public String getSysReportFileName(String reportName);
}
