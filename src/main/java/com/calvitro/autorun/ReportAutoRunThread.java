/*
 * Runs one auto-run report on its own thread: a ReportEngineImpl is given the report name and then
 * outputs encoded data, and any exception from that output is logged with the report name instead
 * of being thrown.
 */
package com.calvitro.autorun;

import com.calvitro.autorun.model.AutoRunReport;
import com.calvitro.core.logging.TimestampedLogger;

public class ReportAutoRunThread extends Thread {
	private AutoRunReport report = null;
	private String fileExtension = ".yhd";//默认的文件扩展名

	public ReportAutoRunThread(AutoRunReport report) {
		this.report = report;
	}

	public void run() {
		Exception ex=null;
		ReportEngineImpl engine = new ReportEngineImpl(1);
		// A null report ends the thread before anything is inserted, even though the engine has
		// already been created.
		if (this.report == null){ 
			return;
		}
		engine.insertReport(this.report.getReportName());
		try{
			engine.outEncodeData();
		}catch(Exception e){
			ex = e;
		}
		if (ex != null) {
			TimestampedLogger.log("Autorun report "+ this.report.getReportName() + " error:"+ ex);
		}
	}

}
