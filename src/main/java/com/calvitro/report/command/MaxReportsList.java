/*
 * Exposes the reports of the shared ProjectManager, either for one named list or for all lists, as
 * a name-keyed map of SysReportInfo and as by-name lookups of report files. The constructor that
 * takes a name resolves that list once. A null name or the no-argument constructor selects
 * all-lists mode, where lookups go through the manager instead. Saving a list is handed straight
 * to the manager.
 */
package com.calvitro.report.command;

import com.calvitro.report.console.ReportLogger;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.SysReportsWrapper;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ProjectManager;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ReportWrapper;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

// 报表信息封装、报表列表封装
public class MaxReportsList implements SysReportsListFace {
	// 只针对一个报表列表
	private SysReportsWrapper reportList = null;
	// 报表管理器，包含所有报表列表、报表
	private ProjectManager reportManager = ProjectManager.getInstance();
	// 报表列表名
	private String reportListName = null;
	/**
	 * When true, every method searches all lists through the manager; when false, only reportList
	 * is used.
	 */
	private boolean useAllLists = false;
	// 报表命令发送器
	private ReportCommandSender settings = null;

	// 只针对一个报表列表
	public MaxReportsList(String RListName) {
		ReportCommandSender sender = new ReportCommandSender();
		sender.init();  // 初始化

		reportListName = RListName;
		
		// A null name means all lists, and in that case reportList stays null.
		useAllLists = (reportListName == null) ; // All Lists ?
		if(!useAllLists)
		    reportList = reportManager.getSysReports(reportListName);
	}

	public MaxReportsList() {
		useAllLists = true;
	}

	public HashMap getMaxReportsList() {
		HashMap maxReports = new HashMap();
		// In single-list mode, if no list was resolved, the method returns an empty map.
		if ((useAllLists) || (reportList != null)) {
			// Check, is maxreport list really loaded
			ReportWrapper report = null;
			if (!useAllLists)
			{
				for (int i = 0; i <= reportList.getReportCount() - 1; i++) {
					report = reportList.getReport(i);  // i报表
					if (report != null) {
						// Reports are keyed by name, so a later report with the same name replaces
						// an earlier one in the map.
						maxReports.put(report.getReportName(), new SysReportInfo(report, 0));
					}
				}
			}
			else
			{
				for (int i = 0; i <= reportManager.getProjectCount() - 1; i++) // 报表管理器中的每一个报表列表
				{
					// This reuses the reportList field for each list in turn. Because useAllLists
					// stays true, findReport never reads the field afterwards.
					reportList = reportManager.getSysReportsAt(i);
					for (int j = 0; j <= reportList.getReportCount() - 1; j++) {
						report = reportList.getReport(j);  // j报表
						if (report != null) {
							// If a name appears in both list 0 and list 1, the entry from list 1
							// is the one kept.
							maxReports.put(report.getReportName(), new SysReportInfo(report, 0));
						}
					}
				}
				
			}
		}
		return maxReports;
	}

	public boolean updateMaxReports(String reportListName) {
		// Returns the manager's save result unchanged.
		return reportManager.saveProject(reportListName, false);
	}

	/**
	 * Searches only the resolved list in single-list mode, or every list otherwise. When nothing
	 * matches, it logs the name and returns null.
	 */
	private ReportWrapper findReport (String reportName) {
		ReportWrapper report = null;
		if (!useAllLists)
			report = reportList.getReport(reportName);
		else
			report = reportManager.findReport(reportName);
		if (report == null)
			ReportLogger.reportWithTimestamp("Report name error" + reportName);
		return report;
	}
	
	public SysReportInfo getMaxReport(String reportName) {
		ReportWrapper report = findReport (reportName);
		return new SysReportInfo(report, 0);
	}

	public String getMaxReportFileName(String reportName) {
		ReportWrapper report = findReport (reportName);
		// The caller gets null when the report name is not found.
		if (report != null)
			return report.getReportFile();
		return null;
	}

	public String getSysReportFileName (String reportName)
	{
		ReportWrapper report = findReport (reportName);
		if (report != null)
			return report.getReportFile();
		return null;
	}
}
