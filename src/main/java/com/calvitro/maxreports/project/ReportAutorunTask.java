/*
 * Runs one autorun report on its own thread. A fresh ReportEngineImpl per run inserts the report
 * by name and writes its encoded output, and any failure in the output step is logged.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportWrapper;
import com.calvitro.maxreports.output.ReportLog;

public class ReportAutorunTask extends Thread {
    private ReportWrapper report = null;
    private String fileExtension = ".yhd";
    Object lock = new Object();

    public ReportAutorunTask(ReportWrapper autorunReport) {
        report = autorunReport;
    }

    public void run() {
        ReportEngineImpl engine = new ReportEngineImpl(1);
        // A null report ends the thread without using the engine.
        if (report == null) {
            return;
        }
        engine.insertReport(report.getReportName());
        try {
            engine.outEncodeData();
        } catch (Exception ex) {
            ReportLog.logMessage("Autorun report " + report.getReportName() +
                                 " error:" + ex);
        }
    }
}
