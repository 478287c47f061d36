package com.calvitro.report;

import com.calvitro.report.data.DataSourceFace;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;

public interface SysReportEngineFace {

	public void insertReport(String reportName);

	public void insertReport(String projectName, String reportName);

	public void removeReport(String reportName);

	public SysReportInfo getReport(String reportName);

	public void insertDataSource(DataSourceFace dataSource);

	public void removeDataSource(String oldDataSourceName);

	public DataSourceFace getDataSource(String dataSourceName);

	public void loadFromResultSet(String dataSourceName, ResultSet dataSource);

	public void loadFromXmlFile(String dataSourceName, String xmlFileName);

	public ByteArrayOutputStream outEncodeData();

	public ByteArrayOutputStream getoutEncodeData();

	public ByteArrayOutputStream getoutHtmlFileData();

	public void UseRequest(boolean config);

	public void BindReports();

	public StringBuffer toStringBuffer();

	public void setParams(SysReportsParamsFace params);

	public SysReportsParamsFace getReportEngineParams();

	public void initServerInfo();

	public String getContextpath();

	public void setChartsetEncode(String pageCharset, String dataEncode, int encodeType);

	public boolean reportRunState();

	public int getReportQueryTimeOut();

	public void setReportQueryTimeOut(int querytime);
}
