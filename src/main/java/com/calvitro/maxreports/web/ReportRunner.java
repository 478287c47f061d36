/*
 * Runs one report on its own thread: it queues the report's name on a new ReportEngine and calls
 * outEncodeData, logging any failure instead of throwing.
 */
package com.calvitro.maxreports.web;

import com.calvitro.maxreports.core.ReportAutoRunner;
import com.calvitro.maxreports.util.ReportLog;

/**
 * 本类为定时启动报表而专门设
 */
public class ReportRunner extends Thread {
	private ReportAutoRunner report = null; // 报表信息
	private String extension = ".yhd";

	public ReportRunner(ReportAutoRunner rep) {
		report = rep;
	}

	@Override
	public void run() {
		ReportEngine engine = new ReportEngine(1);
		// A null report ends the thread before any engine call.
		if (report == null)
			return;
		engine.insertReport(report.getReportName());
		try {
			engine.outEncodeData();
		} catch (Exception e2) {
			ReportLog.printMaxReport("定时运行报表：" + report.getReportName()
					+ " 错误：" + e2);
		}
	}

}
