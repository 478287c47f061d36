/*
 * Supplies report listings and name lookups through SysReportsListFace, either for one project
 * group or, when no group name is given, across every project of the ReportProjectManager
 * singleton. The managerMode flag set at construction decides which source each method reads. Name
 * lookups share findReport, which logs names it cannot resolve.
 */
package com.calvitro.app.report;

import com.calvitro.app.log.ReportLog;
import com.calvitro.app.data.ReportCollection;
import com.calvitro.app.data.ReportProjectManager;
import com.calvitro.app.data.AutoRunReport;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ReportListProvider implements SysReportsListFace {

	private ReportCollection reportGroup = null;
	private ReportProjectManager manager = ReportProjectManager.getInstance();
	private String groupName = null;
	private boolean managerMode = false;
	private ReportCommandSender config = null;

	public ReportListProvider(String groupName)
	{
		// local instance; the config field itself stays null
		ReportCommandSender config = new ReportCommandSender();
		config.onInit();

		this.groupName = groupName;
		// A null name gives manager mode, which matches the no-argument constructor apart from the
		// init call above.
		managerMode = (groupName==null);
		if(!managerMode)
		  reportGroup = manager.getProjectReports(groupName);
	}

	public ReportListProvider(){
		managerMode = true;
	}

	public HashMap getMaxReportsList()
	{
		HashMap reports=new HashMap();
		// In group mode, a group that was not found yields an empty map.
		if(!managerMode&&reportGroup==null)return reports;

		AutoRunReport report=null;
		if(!managerMode){//only the reports of this group
			for(int i =0 ; i<=reportGroup.getReportCount()-1; i++)
			{
				report = reportGroup.getReport(i);
				// Entries are keyed by report name, so a later report with an equal name replaces
				// an earlier one.
				if(report!=null) reports.put(report.getReportName(),new SysReportInfo(report,0));
			}
			return reports;
		}
		for(int p =0 ; p<=manager.getProjectCount()-1; p++)
		{
			 // The reportGroup field holds each project's collection in turn and keeps the last
			 // one after the loop. With projects of 3 and 2 reports, the map gets up to 5 entries.
			 reportGroup = manager.getProjectReports(p);
			 for(int i =0 ; i<=reportGroup.getReportCount()-1; i++)
			 {
				 report=reportGroup.getReport(i);
				 if(report!=null) reports.put(report.getReportName(),new SysReportInfo(report,0));
			 }
		}
	return reports;
	}



	public boolean updateMaxReports(String projectName) {
		return manager.saveProject(projectName,false);
	}

	private AutoRunReport findReport(String reportName){
		AutoRunReport report=null;
		if(!managerMode)
			report=reportGroup.getReport(reportName);
		else
			report = manager.getReport(reportName);
		// A name that is not found is logged, and null is returned to the caller.
		if(report==null) ReportLog.logReport("Report name error"+reportName);
		return report;
	}

	public SysReportInfo getMaxReport(String reportName) {
		AutoRunReport report = findReport(reportName);
		return new SysReportInfo(report,0);
	}

	public String getMaxReportFileName(String reportName) {
		AutoRunReport report = findReport(reportName);
		if(report!=null)
		  return report.getReportFilePath();
		return null;
	}

	public String getSysReportFileName(String reportName) {
		AutoRunReport report = findReport(reportName);
		if(report!=null)
		  return report.getReportFilePath();

		return null;
	}
}
