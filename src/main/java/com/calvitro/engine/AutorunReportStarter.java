package com.calvitro.engine;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.Callback;
import com.calvitro.maxreport.project.HeartbeatThread;
import com.calvitro.maxdesigner.command.ReportManager;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxdesigner.command.ReportWrapper;

/**
 * Autorun report service implementation
 */
public class AutorunReportStarter implements Callback{
    
    Object lock = new Object();
	
	/**
	 * Called on each heartbeat
	 */	
	public void onHeartbeat(HeartbeatThread thread){
		
		ReportProjectManager projectRoot = ReportProjectManager.getInstance();
		ReportManager subPrjMgr = null;
		ReportWrapper report = null;
		
		// Counts are re-read on every pass; with zero projects or reports the loops do nothing.
		for(int i =0;i <= projectRoot.getProjectCount()-1;i++){
			subPrjMgr = projectRoot.getReportGroup(i);
			// each report in the report group
			for (int j = 0; j <= subPrjMgr.getReportCount() - 1; j ++) {
                // Per-report try so one failing report is logged and the rest of this heartbeat
                // still runs.
                try {            				
    				report = subPrjMgr.getReport(j);    				
                    
    				// If report is due to run now, then
    				// start a autorun thread for this report
                    if (report != null && report.isDueNow() ) {
                    	if(ReportLogger.levelTwoEnabled) ReportLogger.printReport("Starting autorun report:" + report.getReportName());
						// Each due report runs on its own thread, so a long report does not hold
						// up the heartbeat loop.
						ReportAutorunThread runThread = new ReportAutorunThread(report);
                    	runThread.start();
                    }
                } catch (Exception e) {                
                    // Log the error to the log
                	ReportLogger.printReport("Report autorun error:" + e);
                }
            }
		}
	} // End of onHeartbeat method
}
