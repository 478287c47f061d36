/*
 * Runs one scheduled report on its own thread: a ReportEngine built with 1 is given the report's
 * name and asked for its encoded data, and any exception from that step is logged with the report
 * name rather than thrown.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.reportengine;

import com.calvitro.engine.log.ReportLogger;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ScheduledReport;

public class AutoRunReportThread extends Thread {
    private ScheduledReport report = null;
    private String fileExtension = ".yhd";
    Object lock = new Object();

    public AutoRunReportThread(ScheduledReport report) {
        super();
        this.report = report;    //要执行的报表
    }

    public void run() {
        ReportEngine re = new ReportEngine(1);
        // A null report ends the thread before anything is queued, though the engine was already
        // built.
        if (report == null) return;
        re.insertReport(report.getReportName());    //放入需要执行的报表

        try {
            re.outEncodeData(); //生成数据包
        } catch (Exception ex) {
            ReportLogger.writeReport("Autorun report " + report.getReportName() + " error:" + ex); //记录信息
        }

    }
}
