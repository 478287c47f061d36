package com.calvitro.app.report;

import com.calvitro.app.data.AutoRunReport;
import com.calvitro.app.log.ReportLog;

/**
 * 自动运行报表实现类
 * 通过 AutorunStarter 类启动。
 * 
 * 本类已重写 Thread 的 run 方法。
 * 
 */
public class AutorunThread  extends Thread {
    private AutoRunReport report = null;
    private String fileExtension = ".yhd";

    /**
     * 构造函数，由 AutorunStarter 引擎启动的报表 report 传入本实现类执行。
     * @param report AutoRunReport 自动运行报表。
     */
    public AutorunThread(AutoRunReport report) {
        this.report = report;
    }

    /**
     * 自动运行报表：载入报表并输出编码数据，出错时写入日志。
     */

    public void run() {
        ReportEngineImpl engine = null;

        engine = new ReportEngineImpl(1);
        if(report == null)
            return;

        // Only the output step is guarded. An exception from insertReport leaves run without
        // writing this log entry.
        engine.insertReport(report.getReportName());
        try {
            engine.outEncodeData();
        } catch(Exception e) {
            // The report name is logged so that errors from concurrent autorun threads can be told
            // apart.
            ReportLog.logReport("Autorun report " + report.getReportName() +
                                " error:" + e);
        }
    }
}
