/*
 * Exposes the singleton report project manager through the SysProjectListFace interface, so
 * callers can list projects by name, look one up, trigger reloads and get a per-project reports
 * list. Each project returned is wrapped in a new SysProjectInfo built with a second argument of
 * 0.
 */
package com.calvitro.engine;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxdesigner.command.ProjectInfo;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectListService implements SysProjectListFace{
	private ReportProjectManager config = ReportProjectManager.getInstance();
	
		
	public HashMap getMaxProjectsList() {
		HashMap projList= new HashMap();
		ProjectInfo proj = null;
		// The bound i <= count-1 equals i < count, and a count of 0 gives an empty map. Null
		// projects are skipped. If two projects share a name, the later one replaces the earlier
		// in the map.
		for(int i =0;i <= config.getProjectCount()-1;i++)
		{
			proj  = config.getProject(i);
			if(proj != null)
			{
				projList.put(proj.getProjectName(),new SysProjectInfo(proj,0));
			}
		}		
		return projList;
	}

	public SysProjectInfo getMaxProjectInfo(String projectName) {
		ProjectInfo proj = null;
		// A lookup that throws is handled like one that finds nothing: both log at level two and
		// return null.
		try {
			proj = config.getProject(projectName);
		} catch (Exception e) {
			proj = null;
		}
		if(proj ==null)
		{
			if(ReportLogger.levelTwoEnabled)
				ReportLogger.printReport("can not find project:" + projectName);
			return null;
		}
		else{
			    return new SysProjectInfo(proj,0);
		}
	}

	public void reloadMaxProjectConfig() {
        ReportProjectManager.reload();
	}

	public void reloadMaxProjects() {
        ReportProjectManager.loadAllProjects();
	}

	public void reloadMaxProject(String projectName) {
        ReportProjectManager.reloadProject(projectName);
	}

	public SysReportsListFace getMaxProjectReportsList(String projectName) {
		SysReportsListFace reportsList = new ReportsList(projectName);
		return reportsList;
	}

}
