/*
 * Adapts the shared project registry to the report system's project-list interface by wrapping
 * each registry ProjectInfo in a SysProjectInfo, always passing 0 as the second argument. Listing
 * and single lookup both read the one registry instance, and a project's report list is handed off
 * to a new ReportsList.
 */
package com.calvitro.autorun;

import com.calvitro.autorun.model.ProjectInfo;
import com.calvitro.autorun.model.ProjectRegistry;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectList implements SysProjectListFace {
	private ProjectRegistry reportManager = ProjectRegistry.getInstance();
	
	/**
	 * 得到发布机能项目清单
	 * @return  返回发布机能项目清单
	 */
	public HashMap getMaxProjectsList() {
		HashMap projects = new HashMap();
		ProjectInfo project = null;
		// Walks indices 0 to count-1 and skips null slots; if two projects share a name, the one
		// at the higher index replaces the earlier map entry.
		for (int i = 0; i <= reportManager.getProjectCount()-1; i++) {
			project = reportManager.getProject(i);
			if (project != null) {
				projects.put(project.getProjectName(),new SysProjectInfo(project,0));
			}
		}
		return projects;
	}
	

	/**
	 * 通过项目名称得到项目信息
	 * @param	name：项目名称
	 * @return 返回通过项目名称得到项目信息
	 */
	public SysProjectInfo getMaxProjectInfo(String name) {
		ProjectInfo project = null;
		try {
			project = reportManager.getProject(name);
		} catch (Exception e) {
		}
		// If the lookup throws, project stays null and a SysProjectInfo is still built around
		// null.
		return  new SysProjectInfo(project,0);
	}

	
	/**
	 * 通过项目名称得到项目下面的报表清单
	 * @param name：项目名称
	 * @return 返回通过项目名称得到项目下面的所有报表
	 */
	public SysReportsListFace getMaxProjectReportsList(String name) {
		SysReportsListFace list = new ReportsList(name);
		return list;
	}
}
