/*
 * Looks up reports and parameters by name or position in a SysReportsImpl passed in as an Object
 * and cast, returning wrappers tagged with the project name. Its collections are reached through
 * getReports(1) and getParams(1) and indexed from 1. With no SysReportsImpl, lookups return null,
 * counts 0, and version and product type fixed defaults.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.report;

import com.calvitro.maxreports.output.ReportLog;
import com.calvitro.report.io.LicenseConfig;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

public class ReportManager2 {

  private SysReportsImpl sysReports = null;
  private String projectName = null;
  public ReportManager2(String projectName,Object o) {
     this.projectName = projectName;
     sysReports =(SysReportsImpl)o;
  }

  public ReportWrapper getReport(String reportName) {
     if (sysReports==null)return null;
     // Names match ignoring case and the first match wins.
     for (int i=1;i<=sysReports.getReports(1).get_$ReportCount();i++) {
       if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(reportName)) {
         ReportWrapper w = new ReportWrapper(projectName,sysReports,(ReportTypeImpl)sysReports.getReports(1).getReport(i));
         return w;
       }
     }
     return null;
  }

  public boolean removeReport(String reportName) {
   // The wrapper is fetched first because the report file name is read from it after the entry is
   // gone from the list.
   ReportWrapper rw = getReport(reportName);
   if (rw==null)return false;

   for (int i=1;i<=sysReports.getReports(1).get_$ReportCount();i++) {
       if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(reportName)) {
           // Breaking right after removal avoids walking the shifted indices; the entry stays
           // removed even if the file delete below fails, and the result only reports that delete.
           sysReports.getReports(1).removeReport(i);
           break;
       }
   }

   String filename = rw.getReportFileName();
   boolean flag = false;
   try {
      File f  = new File(filename);
      flag = f.delete();
   }catch(Exception exc) {
     ReportLog.logMessage("delete report error:"+exc);
   }
   return flag;
  }

  public ReportWrapper getReport(int index) {
     if (sysReports==null)return null;
     // Converts a zero-based index to the one-based list position, so 0 returns the first report
     // and negative or too-large indices return null.
     int i = index+1;
     if (i>=1 && i<=sysReports.getReports(1).get_$ReportCount())
     return new ReportWrapper(projectName,sysReports,(ReportTypeImpl)sysReports.getReports(1).getReport(i));
     else return null;
  }

  public int getReportCount() {
    if (sysReports==null)return 0;
    return sysReports.getReports(1).get_$ReportCount();
  }

  public Param getParamByName(String paramName) {
     if (sysReports==null)return null;
     for (int i=1;i<=sysReports.getParams(1).get_$ParamCount();i++) {
       if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName)) {
         Param p = new Param((ParamTypeImpl)sysReports.getParams(1).getParam(i));
         return p;
       }
     }
     return null;
  }

  public String getMaxSysVersion() {
   if (sysReports==null)return "10";
   return sysReports.getSysversion();
  }

  public String getProductType() {
     if (sysReports==null)return "probational";
     if (!LicenseConfig.isSoftdogPresent()) return sysReports.getProductType();
     return "probational";
  }
}
