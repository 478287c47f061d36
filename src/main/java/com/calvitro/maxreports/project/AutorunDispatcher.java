/*
 * Scans every report of every loaded project on each poll tick and starts a separate
 * ReportAutorunTask thread for each report that reports itself due now. PollThread drives the
 * calls through onPoll, and the dispatcher keeps no state between ticks.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportManager2;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportProjectManager;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportWrapper;
import com.calvitro.maxreports.output.ReportLog;
import com.calvitro.report.io.PollListener;
import com.calvitro.report.io.PollThread;

public class AutorunDispatcher implements PollListener {
    Object lock = new Object();

    //轮询回调方法
    public void onPoll(PollThread pollThread) {
        //遍历所有工程，找到需要自动运行的报表，逐个触发
        ReportProjectManager reportProjectManager = ReportProjectManager.getInstance();
        ReportManager2 reports = null;
        ReportWrapper report = null;
        for (int i = 0; i <= reportProjectManager.getProjectCount() - 1; i++) {
            reports = reportProjectManager.getProjectReports(i);
            for (int j = 0; j <= reports.getReportCount() - 1; j++) {
                // The try sits inside the inner loop, so an exception from one report is logged
                // and the scan continues with the next report.
                try {
                    report = reports.getReport(j);
                    if (report != null && report.isDueNow()) {
                        if (ReportLog.warnEnabled) {
                            ReportLog.logMessage("Starting autorun report:" +
                                                 report.getReportName());
                        }
                        //触发报表计算
                        ReportAutorunTask task = new ReportAutorunTask(report);
                        task.start();
                    }
                } catch (Exception ex) {
                    ReportLog.logMessage("Report autorun error:" + ex);
                }
            }
        }
    }
}
