/*
 * On each call from a PeriodicChecker, walks every project held by the ProjectManager singleton
 * and every report in each project. Each report whose shouldRunNow returns true gets its own newly
 * started AutoRunReportThread. An exception on one report is logged and the scan goes on with the
 * next report.
 */
package com.calvitro.maxreports.service;

import com.calvitro.maxreports.log.ReportLogger;
import com.calvitro.codec.transform.ReportVisitor;
import com.calvitro.codec.transform.PeriodicChecker;
import com.calvitro.reports.model.ReportRunConfig;
import com.calvitro.reports.model.ProjectManager;
import com.calvitro.reports.model.ReportCollection;

public class AutoRunStarter
	implements ReportVisitor
{
	Object lock = new Object();

	/**
	 * 遍历项目组，根据报表的运行时间特性，执行报表自动运行。
	 * @param checkerThread PeriodicChecker
	 */
	public void accept(PeriodicChecker checkerThread)
	{
		ProjectManager projects = ProjectManager.getInstance();
		ReportCollection projectEntry = null;
		ReportRunConfig reportModel = null;

		for (int i = 0; i <= projects.getProjectCount() - 1; i++)
		{
			projectEntry = projects.getProjectEntry(i);
			for (int j = 0; j <= projectEntry.getReportCount() - 1; j++)
			{
				try
				{
					reportModel = projectEntry.getReport(j);
					// Null report slots are skipped. A due report runs on its own thread, so the
					// scan is not held up while it runs.
					if (reportModel != null && reportModel.shouldRunNow())
					{
						if( ReportLogger.debugEnabled )
						{
							ReportLogger.logMessage("Starting autorun report:" + reportModel.getReportName());
						}
						AutoRunReportThread reportThread = new AutoRunReportThread(reportModel);
						reportThread.start();
					}
				}
				catch (Exception autoRunEx)
				{
					ReportLogger.logMessage("Report autorun error:" + autoRunEx);
				}
			}
		}
	}
}
