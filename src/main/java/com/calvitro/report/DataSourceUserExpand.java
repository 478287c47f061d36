package com.calvitro.report;

import com.calvitro.report.data.DataSourceFace;

/**
 * The integrator's work on a data source before it runs, named by a data source's ExpandClass.
 */
public abstract class DataSourceUserExpand {
	public DataSourceFace DataEngine = null;
	public SysReportEngineFace ReportEngine = null;
	public SysReportsParamsFace ReportParams = null;

	public abstract void SourceUserExpand() throws Exception;
}
