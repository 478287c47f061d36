package com.calvitro.report;

/**
 * The integrator's handling of submitted report data, named by REPORTSUBMIT_EXPAND.
 */
public abstract class ReportSubmitDataUserExpand {
	public SysReportSubmitFace SubmitData = null;
	public MaxDesignerCommandFace commandAdapter = null;
	public SysReportInfo SubmitReport = null;

	public abstract void DoReportSubmitData() throws Exception;
}
