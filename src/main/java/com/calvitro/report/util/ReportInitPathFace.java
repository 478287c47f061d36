package com.calvitro.report.util;

public interface ReportInitPathFace {

	public int getReportHomeType();

	public String getReportHome();

	public String getSysReportProjectName();

	public String GetDbConnectionClassName();

	public String getSysReportViewVer();

	public String getSysReportEngineExpand();

	public String getSysReportSubmitExpand();

	public int getReportDebugLevel();

	public String getReportDebugFileName();

	public String getReportSqlEncode();

	public String getReportResultSetEncode();

	public boolean isMaxReportsMultiProjects();

	public String getReportTools();

	public int getReportQueryTimeOut();

	public String getReportServerEncode();
}
