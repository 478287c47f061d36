/*
 * Lists, finds, removes and saves reports through the shared ReportProjectManager instance. Given
 * a non-null project name it works on that project's report group; without one it searches across
 * every project. The noProject flag picks the path, and the removal and project-level save methods
 * refuse to run without a project.
 */
package com.calvitro.engine;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxdesigner.command.ReportManager;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxdesigner.command.ReportWrapper;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;



public class ReportsList implements SysReportsListFace {
    private ReportManager projectReports = null;
    private ReportProjectManager reportManager = ReportProjectManager.getInstance();
    private String projectName = null;
    /**
     * True when no project name was given, in which case projectReports is not loaded by the
     * constructor.
     */
    private boolean noProject = false;

    public ReportsList(String projectName) {
      this.projectName = projectName;
      noProject =  (projectName == null); 
      if(!noProject) 
          projectReports = reportManager.getReportGroup(projectName); 
    }
    public ReportsList() { 
        noProject = true; 
    }

    public HashMap getMaxReportsList() {
        HashMap rl = new HashMap();
        // A named project whose group was not found gives an empty map.
        if(!noProject && projectReports == null) return rl;
        ReportWrapper rpw = null;
        if(!noProject){
            for (int i = 0; i <= projectReports.getReportCount() - 1; i++) {
                rpw = projectReports.getReport(i);
                if(rpw == null )
                    continue;
                // Keyed by report name, so a later report with the same name replaces the earlier
                // one.
                rl.put(rpw.getReportName(), new SysReportInfo(rpw,0));
            }
            return rl;
        }
        for (int p = 0; p <= reportManager.getProjectCount()-1; p++) {
            // In no-project mode this reuses the projectReports field as a loop variable, so
            // afterwards it holds the last group read.
            projectReports = reportManager.getReportGroup(p);
            for (int i = 0; i <= projectReports.getReportCount() - 1; i++) {
                rpw = projectReports.getReport(i);
                if(rpw == null )
                    continue;
                rl.put(rpw.getReportName(), new SysReportInfo(rpw,0));
            }
        }
        return rl;
    }
    /**
     * Saves the named project whatever mode this object was built in.
     */
    public boolean updateMaxReports(String prjname) {
        return reportManager.saveProject(prjname , false);
    }
    public boolean updateMaxReports() {
        if(noProject){
            ReportLogger.printReport( "can not find update project,must use new SysReportsList(String projectName)" );
            return false;
        } 
        return reportManager.saveProject(projectName , false);
    } 
  
    /**
     * Needs both a project name and a loaded group; otherwise it logs and returns false.
     */
    public boolean removeMaxReport(String reportName) {
   if(noProject){
        ReportLogger.printReport( "can not find project,must use new SysReportsList(String projectName)" );
        return false;
    }
    if(projectReports == null){
        ReportLogger.printReport( "can not find project,must use new SysReportsList(String projectName)" );
        return false;
    }
    return projectReports.removeReport(reportName);
    }
    
    /**
     * Looks within the project in project mode and across all projects otherwise; a miss is logged
     * and null is returned.
     */
    private ReportWrapper findReport(String reportName){
        ReportWrapper wrapper = null;
        if(!noProject){
            wrapper = projectReports.getReport(reportName);  
        } 
        else{
            wrapper = reportManager.findReport(reportName); 
        }
        if(wrapper == null)
            ReportLogger.printReport("Report name error" + reportName);
        return wrapper;
    }
    /**
     * A SysReportInfo is built even when the lookup returned null.
     */
    public SysReportInfo getMaxReport(String reportName) {
        ReportWrapper wrapper = findReport(reportName);
        return new SysReportInfo(wrapper,0);
    }

    public String getMaxReportFileName(String reportName) {
        ReportWrapper wrapper = findReport(reportName);
        if(wrapper != null)
            return wrapper.getReportFileName();
        return null;
    }

    /**
     * Resolves the same way as getMaxReportFileName and returns the same file name.
     */
    public String getSysReportFileName(String reportName) {
        ReportWrapper wrapper = findReport(reportName);
        if(wrapper != null)
            return wrapper.getReportFileName();
        return null;
    }
}
