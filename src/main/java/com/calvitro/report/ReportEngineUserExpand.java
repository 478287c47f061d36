package com.calvitro.report;

import java.io.ByteArrayOutputStream;

/**
 * The integrator's hooks around a report run, named by REPORTENGINE_EXPAND.
 */
public abstract class ReportEngineUserExpand {
	public SysReportInfo PrepareReport = null;
	public boolean useCachereport = false;
	public String ReportHisid = null;
	public SysReportEngineFace ReportEngine = null;
	public SysReportsParamsFace ReportParams = null;

	public void preparedReportBefore(String reportName) throws Exception {
	}

	public void preparedReportAfter(String reportName) throws Exception {
	}

	public void reportRunState(boolean success, String message) {
	}

	public void outpreparedReporttoHtml(ByteArrayOutputStream html) throws Exception {
	}
}
