/*
 * Runs one report on its own thread: the thread builds a ReportEngine, queues the wrapped report
 * by name and calls outEncodeData. Any exception from that call is logged with a timestamp rather
 * than thrown out of run.
 */
package com.calvitro.report.command;

import com.calvitro.report.console.ReportLogger;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ReportWrapper;

/**
 * 报表自动执行线程
 *
 */

public class ReportAutorunThread extends Thread {
    //报表基本信息
    private ReportWrapper report = null;
    private String reportExtension = ".yhd";

    Object lock = new Object();
    //有参构建方法

    public ReportAutorunThread(ReportWrapper report) {
        this.report = report;
    }

    public void run() {

        ReportEngine engine = new ReportEngine(1);
        // The engine is created before this check, so a null report still builds an engine but
        // queues and runs nothing.
        if (report == null) return;
        engine.insertReport(report.getReportName());
        try {
            engine.outEncodeData();
        } catch (Exception e) {

            ReportLogger.reportWithTimestamp("Autorun report " +
                                             report.getReportName() +
                                             " error:" + e);
        }
    }
}
