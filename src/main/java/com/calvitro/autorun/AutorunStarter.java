/*
 * Starts background runs of scheduled reports when a polling thread visits it. It walks every
 * report of every project in the shared ProjectRegistry and launches a ReportAutoRunThread for
 * each report whose shouldRunNow returns true.
 */
package com.calvitro.autorun;

import com.calvitro.app.util.ConfigVisitor;
import com.calvitro.app.util.PollingThread;
import com.calvitro.autorun.model.AutoRunReport;
import com.calvitro.autorun.model.ProjectRegistry;
import com.calvitro.autorun.model.ReportCatalog;
import com.calvitro.core.logging.TimestampedLogger;

public class AutorunStarter implements ConfigVisitor
{

  public AutorunStarter()  
  { 
    
  }
  
  public void visit(PollingThread pt) 
  {             
    ProjectRegistry pr = ProjectRegistry.getInstance();    
    ReportCatalog rcatalog = null;        
    AutoRunReport report = null;
    
     // The bound p <= count - 1 is the same as p < count; with zero projects the loop body never
     // runs.
     for (int p = 0; p<=pr.getProjectCount() - 1; p++)          
     {        
       rcatalog = pr.getProjectSlot(p);
       
       for (int r = 0; r<=rcatalog.getReportCount() - 1; r++)          
       {              
           // The try sits inside the report loop, so an exception from one report is logged and
           // the scan goes on with the next report.
           try
           {  
               report = rcatalog.getReport4(r);

               if ((report != null) && (report.shouldRunNow()))
               {
                   if (TimestampedLogger.extendedEnabled)
                   {
                    TimestampedLogger.log("Starting autorun report:" + report.getReportName());        
                   }
                   
                   // Each due report gets its own thread, so visit returns without waiting for any
                   // report to finish.
                   ReportAutoRunThread r1 = new ReportAutoRunThread(report);            
                   r1.start();                                 
               }       
           } 
           catch (Exception sysex)
           {        
               TimestampedLogger.log("Report autorun error:" + sysex);     
           }
       }
     }               
  }
 
}
