/*
 * Starts due scheduled reports on each periodic tick. onTick walks every project held by the
 * ReportProjectManager singleton and each report in it. For every non-null report whose isDue
 * returns true, it creates and starts an AutoRunReportThread.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.reportengine;

import com.calvitro.engine.log.ReportLogger;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ScheduledReport;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ReportProjectManager;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ReportLookup;
import com.calvitro.maxreport.event.PeriodicTaskThread;
import com.calvitro.maxreport.event.TaskCallback;

public class AutoRunner implements TaskCallback{

 Object lock=new Object();
    public void onTick(PeriodicTaskThread p) {
      ReportProjectManager registry=ReportProjectManager.getInstance();
      ReportLookup reportList=null;
      ScheduledReport r=null;
      // The "<= count-1" bound covers indexes 0 through count-1, so a count of 0 means the body
      // never runs.
      for(int p2=0;p2 <= registry.getProjectCount()-1;p2++){
                reportList=registry.getProjectReports(p2);
                for(int index=0;index<=reportList.getReportCount()-1;index++){
                    // Each report has its own try, so an exception on one report is logged and the
                    // scan moves on to the next index.
                    try{
                        r= reportList.getReport(index);
                        if(r!=null&&r.isDue()){
                                 if(ReportLogger.isVerboseEnabled) {
                                      ReportLogger.writeReport("Starting autorun report:" + r.getReportName());
                                 }
                                 
                                AutoRunReportThread art=new AutoRunReportThread(r);
                                art.start();
                       }
                    }catch(Exception e){
                        ReportLogger.writeReport("Report autorun error:"+e);
                    }
                }
       }
  }
}
