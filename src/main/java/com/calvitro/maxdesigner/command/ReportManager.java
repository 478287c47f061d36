/*
 * Looks up, counts and removes reports held in a report set, handing each found report out as a
 * ReportWrapper built with the base path. The set arrives as an untyped object and is cast once.
 * When it is null, lookups return null or zero, and the version and product type fall back to
 * fixed strings.
 */
package com.calvitro.maxdesigner.command;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.LicenseChecker;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

public class ReportManager
{
    private SysReportsImpl sysReports = null;
    private String basePath = null;

    public ReportManager(String basePath, Object obj)
    {
        this.basePath = basePath;
        // A non-null argument of any other type throws ClassCastException here.
        this.sysReports = (SysReportsImpl) obj;
    }

    public ReportWrapper getReport(String reportName)
    {
        if (sysReports == null)
        {
            return null;
        }

        // Names match without regard to case, and the first match is returned.
        for (int i = 1; i <= sysReports.getReports(1).get_$ReportCount(); i++)
        {
            if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(reportName))
            {
                return new ReportWrapper(basePath, sysReports, (ReportTypeImpl) sysReports.getReports(1).getReport(i));
            }
        }
        return null;
    }

    public boolean removeReport(String reportName)
    {
        // The wrapper is built before the entry leaves the list, and the file name is read
        // afterwards from that wrapper.
        ReportWrapper reportWrapper = getReport(reportName);
        if (reportWrapper == null)
        {
            return false;
        }

        for (int i = 1; i <= sysReports.getReports(1).get_$ReportCount(); i++)
        {
            if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(reportName))
            {
                // Only the first matching entry is removed, as in the lookup.
                sysReports.getReports(1).removeReport(i);
                break;
            }
        }

        String fileName = reportWrapper.getReportFileName();
        try
        {
            File file = new File(fileName);
            // The result reflects the file deletion alone: if the file is already gone, the entry
            // is still removed but false is returned.
            return file.delete();
        } catch (Exception e)
        {
            ReportLogger.printReport("delete report error:" + e);
        }
        return false;
    }

    public ReportWrapper getReport(int index)
    {
        if (sysReports == null)
        {
            return null;
        }

        // The argument is zero-based while the list is one-based, so with three reports indices 0
        // to 2 map to entries 1 to 3 and anything else gives null.
        index += 1;
        if (index < 1 || index > sysReports.getReports(1).get_$ReportCount())
        {
            return null;
        }
        return new ReportWrapper(basePath, sysReports, (ReportTypeImpl) sysReports.getReports(1).getReport(index));
    }

    public int getReportCount()
    {
        if (sysReports == null)
        {
            return 0;
        }
        return sysReports.getReports(1).get_$ReportCount();
    }

    public ParamWrapper getParamByName(String paramName)
    {
        if (sysReports == null)
        {
            return null;
        }
        for (int i = 1; i <= sysReports.getParams(1).get_$ParamCount(); i++)
        {
            if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName))
            {
                return new ParamWrapper((ParamTypeImpl) sysReports.getParams(1).getParam(i));
            }
        }
        return null;
    }

    public String getSysVersion()
    {
        if (sysReports == null)
        {
            return "10";
        }
        return sysReports.getSysversion();
    }

    public String getProductType()
    {
        if (sysReports == null)
        {
            // The stored product type is returned only when a report set exists and LicenseChecker
            // reports no server configured; otherwise the result is "probational".
            return "probational";
        } else if (!LicenseChecker.isServerConfigured())
        {
            return sysReports.getProductType();
        }

        return "probational";
    }
}
