/*
 * Answers report queries for the report engine through SysReportsListFace, over either one project
 * group or all groups of the ProjectManager singleton. The path constructor selects one group by
 * its path, while a null path or the no-argument constructor selects all projects. findReport
 * sends each name lookup to the chosen group or to the registry and logs a miss, and
 * getMaxReportsList builds a map of SysReportInfo keyed by report name.
 */
package com.calvitro.maxreports.service;

import com.calvitro.maxreports.log.ReportLogger;
import com.calvitro.reports.model.ReportRunConfig;
import com.calvitro.reports.model.ProjectManager;
import com.calvitro.reports.model.ReportCollection;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

/**
 * <pre>
 * 为报表引擎提供查询与保存报表模型的外部接口类。
 * </pre>
 */
public class MaxReportsList
	implements SysReportsListFace
{
	/**
	 * Used only in single-project mode; in all-projects mode getMaxReportsList overwrites it with
	 * each group it visits.
	 */
	private ReportCollection currentGroup = null;

	private ProjectManager registry = ProjectManager.getInstance();

	private String projectFile = null;

	private boolean allProjects = false;

	private ReportCommandSender loader = null;

	/**
	 * 构造对象，跟指定路径是报表配置文件。
	 * @param projectPath String
	 */
	public MaxReportsList(String projectPath)
	{
		ReportCommandSender loader = new ReportCommandSender();	
		loader.init();
		projectFile = projectPath;
		// A null path means all projects, so currentGroup stays null and lookups go to the
		// registry instead.
		allProjects = (projectPath == null);

		if (!allProjects)
		{
			currentGroup = registry.getProjectEntry(projectPath);
		}
	}

	public MaxReportsList()
	{
		allProjects = true;
	}


	/**
	 * 取得全部的报表信息。
	 * @return HashMap
	 */
	public HashMap getMaxReportsList()
	{
		HashMap reports = new HashMap();

		// A path that matched no group yields an empty map rather than an error.
		if (!allProjects && (currentGroup == null))
		{
			return reports;
		}

		ReportRunConfig model = null;

		if (!allProjects)
		{
			for (int i = 0; i <= currentGroup.getReportCount() - 1; i++)
			{
				model = currentGroup.getReport(i);
				if (model != null)
				{
					// Keyed by report name, so a later report with the same name replaces an
					// earlier one.
					reports.put(model.getReportName(), new SysReportInfo(model, 0));
				}
			}
			return reports;
		}

		// Across all groups, a report name found in two projects keeps only the one from the later
		// project index.
		for (int j = 0; j <= registry.getProjectCount() - 1; j++)
		{
			currentGroup = registry.getProjectEntry(j);
			for (int i = 0; i <= currentGroup.getReportCount() - 1; i++)
			{
				model = currentGroup.getReport(i);
				if (model != null)
				{
					reports.put(model.getReportName(), new SysReportInfo(model, 0));
				}
			}
		}

		return reports;
	}

	/**
	 * 更新报表信息
	 * @param reportName String
	 * @return boolean
	 */
	public boolean updateMaxReports(String reportName)
	{
		// The name is passed unchanged to the registry, and its boolean result is returned as is.
		return registry.saveProject(reportName, false);
	}

	/**
	 * 从内存查找报表配置模型对象。
	 * @param reportName String
	 * @return ReportRunConfig
	 */
	private ReportRunConfig findReport(String reportName)
	{
		ReportRunConfig reportModel = null;

		if ( ! allProjects)
		{
			reportModel = currentGroup.getReport(reportName);
		}
		else
		{
			reportModel = registry.getMaxReportsFrom(reportName);
		}

		if (reportModel == null)
		{
			ReportLogger.logMessage("Report name error" + reportName);
		}
		return reportModel;
	}

	/**
	 * 取得报表信息对象
	 * @param reportName String
	 * @return SysReportInfo
	 */
	public SysReportInfo getMaxReport(String reportName)
	{
		ReportRunConfig reportModel = findReport(reportName);
		// When the name is unknown the model is null, and it is still wrapped in a SysReportInfo.
		return new SysReportInfo(reportModel, 0);
	}

	/**
	 * 取得报表文件路径
	 * @param reportName String
	 * @return String
	 */
	public String getMaxReportFileName(String reportName)
	{
		ReportRunConfig reportModel = findReport(reportName);
		if (reportModel != null)
		{
			return reportModel.getReportFilePath();
		}
		return null;
	}

	public String getSysReportFileName(String reportName)
	{
		ReportRunConfig reportModel = findReport(reportName);
		if (reportModel != null)
		{
			return reportModel.getReportFilePath();
		}
		return null;
	}
}
