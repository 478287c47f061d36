package com.calvitro.report;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletResponse;

public interface SysReportCommandFace {

	public void setReportCommand(String command);

	public void setReportName(String reportName);

	public void setReportCommandDesc(String commandDesc);

	public void setReportCommandBody(ByteArrayOutputStream commandBody);

	public void setReportCommandBody(String commandBody);

	public void localSimpleMode(boolean simple);

	public void setWorkFolder(String workFolder, boolean isOverride);

	public int getResultFileType();

	public int getResultPageCount();

	public boolean sendReportCommand() throws Exception;

	public ByteArrayOutputStream getCommandResultData();

	public void downloadExportFile(HttpServletResponse response) throws Exception;
}
