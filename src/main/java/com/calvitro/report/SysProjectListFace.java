package com.calvitro.report;

import java.util.HashMap;

public interface SysProjectListFace {

	/**
	 * The map is keyed by project name; the tests look up "Sample" with containsKey.
	 */
	public HashMap getMaxProjectsList();

	public SysProjectInfo getMaxProjectInfo(String projectName);

	public SysReportsListFace getMaxProjectReportsList(String projectName);
}
