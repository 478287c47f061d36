/*
 * Runs one report on its own thread: it creates a ReportEngine, adds the report by name and calls
 * outEncodeData. Exceptions from that call are written to ReportLogger with the report name.
 */
package com.calvitro.engine;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxdesigner.command.ReportWrapper;

public class ReportAutorunThread extends Thread{
	private ReportWrapper report = null;
	private String reportExtension = ".yhd";
	
	
	Object lock = new Object();

	
	public ReportAutorunThread(ReportWrapper report){
		this.report = report;
	}
	
	/**
	 * 执行自动运行报表的线程
	 */
	public void run(){
		ReportEngine g = new ReportEngine(1);
		
		// A null report ends the thread before any engine work.
		if(report == null){
			return;
		}
	    g.insertReport(report.getReportName());
		
		try{
			g.outEncodeData();
		}catch(Exception e){
			ReportLogger.printReport("Autorun report "+report.getReportName()+" error:"+e);
		}
		
	}


}
