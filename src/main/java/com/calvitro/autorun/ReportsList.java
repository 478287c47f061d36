/*
 * Lists auto-run reports either from one named project slot or from every slot in the shared
 * registry, wrapping each AutoRunReport in a SysReportInfo with 0 as the second argument.
 * useAllReports is set by a null name or by the no-argument constructor, and it decides whether
 * lookups read the single resolved slot held in reportGroup or search the whole registry.
 * updateMaxReports saves the registry with the given password.
 */
package com.calvitro.autorun;

import com.calvitro.autorun.model.ReportCatalog;
import com.calvitro.autorun.model.ProjectRegistry;
import com.calvitro.autorun.model.AutoRunReport;
import com.calvitro.core.logging.TimestampedLogger;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ReportsList implements SysReportsListFace {
	private ReportCatalog reportGroup = null;
	private ProjectRegistry reportManager = ProjectRegistry.getInstance();
	private String reportName = null;
	private boolean useAllReports = false;
	private ReportCommandSender config = null;

	public ReportsList(String reportName) {
		ReportCommandSender config = new ReportCommandSender();
		config.init();
		this.reportName = reportName;
		this.useAllReports = (reportName == null);
		if (!this.useAllReports) {
			// getProjectSlot may find no slot; reportGroup then stays null and getMaxReportsList
			// returns an empty map.
			reportGroup = reportManager.getProjectSlot(reportName);
		}
	}

	public ReportsList() {
		this.useAllReports = true;
	}

	public HashMap getMaxReportsList() {
		HashMap result = new HashMap();
		if (!useAllReports && reportGroup == null) {
			return result;
		}
		AutoRunReport report = null;
		if (!useAllReports) {
			for (int i = 0; i <= reportGroup.getReportCount() - 1; i++) {
				report = reportGroup.getReport(i);
				if (report != null) {
					result.put(report.getReportName(), new SysReportInfo(report,
							0));
				}
			}
		} else {
			// In all-reports mode the reportGroup field is reassigned to each slot in turn and
			// ends up holding the last one; findReport does not read it in this mode. A report
			// name found in more than one project keeps the entry from the later project.
			for (int j = 0; j <= reportManager.getProjectCount() - 1; j++) {
				reportGroup = reportManager.getProjectSlot(j);
				for (int i = 0; i <= reportGroup.getReportCount() - 1; i++) {
					report = reportGroup.getReport(i);
					if (report != null) {
						result.put(report.getReportName(), new SysReportInfo(
								report, 0));
					}
				}
			}
		}
		return result;
	}

	public boolean updateMaxReports(String password) {
		return this.reportManager.saveProject(password,false);
	}

	/**
	 * In single-project mode only the resolved slot is searched; otherwise the registry searches
	 * every project. A name that matches nothing is logged, and null is returned.
	 */
	private AutoRunReport findReport(String reportName) {
		AutoRunReport report = null;
		if (!useAllReports) {
			report = reportGroup.getReport(reportName);
		} else {
			report = reportManager.findReport(reportName);
		}
		if (report == null) {
			TimestampedLogger.log("Report name error" + reportName);
		}
		return report;
	}

	public SysReportInfo getMaxReport(String reportName) {
		AutoRunReport report = findReport(reportName);
		// A SysReportInfo is built even when the lookup returned null.
		return new SysReportInfo(report, 0);
	}

	public String getMaxReportFileName(String reportName) {
		AutoRunReport report = findReport(reportName);
		if (report != null) {
			return report.getReportFilePath();
		}
		return null;
	}

	/**
	 * Resolves the name the same way as getMaxReportFileName and returns the same report file
	 * path, or null if there is no match.
	 */
	public String getSysReportFileName(String reportName) {
		AutoRunReport report = findReport(reportName);
		if (report != null) {
			return report.getReportFilePath();
		}
		return null;
	}
}
