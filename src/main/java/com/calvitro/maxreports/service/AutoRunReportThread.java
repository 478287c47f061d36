/*
 * Runs one report in its own thread: run builds an engine, inserts the report by name and calls
 * outEncodeData, logging any exception.
 */
package com.calvitro.maxreports.service;

import com.calvitro.maxreports.log.ReportLogger;
import com.calvitro.reports.model.ReportRunConfig;

public class AutoRunReportThread extends Thread {

	private ReportRunConfig report = null;
	
	private String fileSuffix = ".yhd";
	
    Object lock = new Object();
    
	public AutoRunReportThread(ReportRunConfig report) {
		this.report=report;
	}
	
	public void run() {
		ReportEngine engine = new ReportEngine(1);
		
		// A null config ends the thread quietly, after the engine is already built.
		if(report==null) return;
		
		engine.insertReport(report.getReportName());
		try {
			engine.outEncodeData();
		} catch (Exception ex) {
			ReportLogger.logMessage("Autorun report "+report.getReportName()+" error:"+ex);
		}
	}
	
}
