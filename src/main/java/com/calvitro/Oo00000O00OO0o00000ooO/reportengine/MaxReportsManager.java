/*
 * Serves scheduled reports through SysReportsListFace in one of two modes. Built with a project
 * name, it reads a single project's ReportLookup. Built with null or no argument, it reads across
 * every project in the ReportProjectManager singleton. The useRegistry flag, set only in the
 * constructors, picks the source that the list method and the private lookupReport consult, and
 * every by-name getter goes through lookupReport.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.reportengine;

import com.calvitro.engine.log.ReportLogger;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ScheduledReport;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ReportProjectManager;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ReportLookup;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxReportsManager implements SysReportsListFace{
    private ReportLookup reportList=null;
    private ReportProjectManager registry=ReportProjectManager.getInstance();
    private String configPath=null;
    private boolean useRegistry=false;
    private ReportCommandSender loader=null;

    public MaxReportsManager(String project) {
        // a local sender is reset here; the loader field itself stays unset
        ReportCommandSender loader = new ReportCommandSender();
        loader.reset();
        this.configPath = project;
        // A null project selects registry mode; otherwise the project's list is fetched once here
        // and kept in reportList.
        useRegistry=project==null?true:false;
        if(!useRegistry)
            reportList = registry.getProjectReports(project);
    }

    public MaxReportsManager() {
        useRegistry=true;
    }

    public HashMap getMaxReportsList(){
        HashMap ret=new HashMap();
        // In project mode, if the registry returned no list for the project, an empty map comes
        // back.
        if(useRegistry==false&&reportList==null) return ret;
        ScheduledReport r=null;
        if(useRegistry==false){
          for(int index=0;index<=reportList.getReportCount()-1;index++){
            r= reportList.getReport(index);
            // Entries are keyed by report name, so a later report with the same name replaces an
            // earlier one.
            if(r!=null)
                ret.put(r.getReportName(),new SysReportInfo(r,0));
        }
         return ret;
        }else{
           for(int p=0;p <= registry.getProjectCount()-1;p++){
                // Registry mode reuses the reportList field as the loop cursor, leaving it set to
                // the last project's list afterwards.
                reportList=registry.getProjectReports(p);
                for(int index=0;index<=reportList.getReportCount()-1;index++){
                    r= reportList.getReport(index);
                    if(r!=null){
                        ret.put(r.getReportName(),new SysReportInfo(r,0));
                    }
                            
                }
            }
           return ret;
        }
    }

    public boolean updateMaxReports(String project){
       return registry.saveProject(project,false);
    }


   private ScheduledReport lookupReport(String reportName){
       ScheduledReport rep=null;
       if(useRegistry==false){
           rep=reportList.getReport(reportName);
       }else{
           rep=registry.findReport(reportName);
       }
       if(rep==null){
             ReportLogger.writeReport("Report name error"+reportName);
        }
       return rep;
   }

    public SysReportInfo getMaxReport(String reportName){
        ScheduledReport r=lookupReport(reportName);
        // When the lookup misses, a SysReportInfo is still built around a null report.
        return new SysReportInfo(r,0);
    }

    public String getMaxReportFileName(String reportName){
        ScheduledReport r=lookupReport(reportName);
        if(r!=null){
            return r.getReportFilePath();
        }else{
             return null;
        }
    }

    public String getSysReportFileName(String reportName){
            ScheduledReport r=lookupReport(reportName);
            if(r!=null){
                return r.getReportFilePath();
            }else{
                return null;
            }
    }

}
