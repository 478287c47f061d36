/*
 * On each tick, walks every report of every list held by the shared ProjectManager and starts a
 * separate ReportAutorunThread for each report whose isDue() returns true. Lists and reports are
 * visited in index order, and a failure on one report is logged without stopping the rest of the
 * sweep.
 */
package com.calvitro.report.command;

import com.calvitro.license.TickListener;
import com.calvitro.license.AutoRunContext;
import com.calvitro.report.console.ReportLogger;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.SysReportsWrapper;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ProjectManager;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ReportWrapper;

// 自动运行报表
public class AutoRunStarter implements TickListener {
    Object lock = new Object(); // 对象锁

    public AutoRunStarter() {
    }

    public void onTick(AutoRunContext context) {
    	// 1 管理器（所有报表列表、报表）
        ProjectManager projectManager = ProjectManager.getInstance();
    	// 2 报表列表
        SysReportsWrapper sysReports = null; 
    	// 3 报表
        ReportWrapper report = null;
        // The bound i <= count - 1 is the same as i < count, so with zero lists or zero reports
        // the loop body never runs.
        for (int i = 0; i <= projectManager.getProjectCount() - 1; i++) { // 报表管理器中遍历每一个报表列表
        	sysReports = projectManager.getSysReportsAt(i);
        	for (int j = 0; j <= sysReports.getReportCount() - 1; j++) { // 报表列表中遍历每一张报表
        		// The try is inside the inner loop, so an exception from one report is logged and
        		// the sweep goes on with the next index.
        		try {
        			report = sysReports.getReport(j);
        			if (report == null) continue;
        			// 判断定时运行时间 到 或过
                    if (report.isDue()) {
            			// The start message is written only when detail logging is on, while
            			// errors are always logged.
            			if(ReportLogger.detailLogEnabled)
            			  ReportLogger.reportWithTimestamp("Starting autorun report:" + report.getReportName());
                    	// Each due report runs on its own thread, so onTick returns without
                    	// waiting and a slow report does not delay the others.
                    	ReportAutorunThread reportThread;  // 注意报表运行是使用线程单独处理！
                        reportThread = new ReportAutorunThread(report);
                        reportThread.start();
                    }
                } catch(Exception e) {
                	ReportLogger.reportWithTimestamp("Report autorun error:" + e);
                }	
        	}
    	}
    }
}
