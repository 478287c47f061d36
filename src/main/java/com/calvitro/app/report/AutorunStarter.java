/*
 * Walks every project known to the ReportProjectManager singleton, and every report in each
 * project's collection, and launches a separate AutorunThread for each report whose isDueNow check
 * passes. The polling thread argument is not read. Launched threads are started and never joined,
 * so the scan returns without waiting for any report to finish.
 */
package com.calvitro.app.report;

import com.calvitro.report.config.AutorunHandler;
import com.calvitro.report.config.PollingThread;
import com.calvitro.app.data.AutoRunReport;
import com.calvitro.app.data.ReportCollection;
import com.calvitro.app.data.ReportProjectManager;
import com.calvitro.app.log.ReportLog;

/**
 * 自动运行报表启动引擎
 * 通过 AutorunThread 类实现报表自动运行。
 * 
 * 本类已实现 AutorunHandler 接口。
 * 
 * @see com.calvitro.app.report.AutorunThread
 * 
 */

public class AutorunStarter implements AutorunHandler {
    /**
     * 从 ReportProjectManager 获取所有项目和项目报表中所有的自动运行报表，并启动处于 “DueNow” 状态的报表。
     * @param pollingThread PollingThread 轮询线程对象。
     */
    public void startAutorunReports(PollingThread pollingThread) {

        ReportProjectManager rpm = ReportProjectManager.getInstance();
        ReportCollection prc = null;
        AutoRunReport arr = null;
        for(int i = 0; i <= rpm.getProjectCount() - 1; i++) {
            prc = rpm.getProjectReports(i);
            for(int j = 0; j <= prc.getReportCount() - 1; j++) {
                // The try sits inside the inner loop, so an exception from one report is logged
                // and the scan goes on with the next report.
                try {
                    arr = prc.getReport(j);
                    if(arr != null && arr.isDueNow()) {
                        AutorunThread art = null;

                        if(ReportLog.midLevelEnabled)
                            ReportLog.logReport("Starting autorun report:" +
                                                arr.getReportName());

                        art = new AutorunThread(arr);
                        art.start();
                    }
                } catch(Exception e) {
                    ReportLog.logReport("Report autorun error:" + e);
                }
            }
        }

    }
}
