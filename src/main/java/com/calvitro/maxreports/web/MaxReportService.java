/*
 * Exposes report configuration to callers through the ReportManager singleton: listing every
 * report, looking one up by name, saving the configuration and resolving a report's output file
 * path. Each method fetches the singleton again into the shared manager field. Lookups by name go
 * through getReport3, and listing by index goes through getReport2 and getReportCount.
 */
package com.calvitro.maxreports.web;

import com.calvitro.maxreports.core.ReportAutoRunner;
import com.calvitro.maxreports.core.ReportManager;
import com.calvitro.report.SysReportInfo;

import java.util.HashMap;

/**
 * MaxReportService的作用是提供对外接口
 */
public class MaxReportService {

    /**
     * Reassigned to ReportManager.getInstance() at the start of every public method, so it is
     * never read before being set.
     */
    private ReportManager manager = null;

    public MaxReportService() {
    }

    /**
     * 获取报表配置列表
     * @return HashMap
     */
    public HashMap getMaxReportsList() {
        manager = ReportManager.getInstance();
        HashMap hm = new HashMap();
        ReportAutoRunner rep = null;
        // Visits indices 0 through getReportCount()-1; a count of 0 yields an empty map.
        for (int i = 0; i <= manager.getReportCount() - 1; i++) {
            try {
                rep = manager.getReport2(i);
                // Keyed by report name, so a later report with the same name replaces an earlier
                // entry.
                hm.put(rep.getReportName(),  new SysReportInfo(rep,0));
            } catch (Exception e) {
                // A report that fails to load is printed and skipped, and the loop goes on with
                // the next index.
                System.out.println("错误的报表序列：" + i);
            }
        }
        return hm;
    }

    /**
     * 更新配置文件
     * @return boolean
     */
    public boolean updateMaxReports() {
        manager = ReportManager.getInstance();
        // Passes false to save and returns its result unchanged.
        return manager.save(false);
    }

    /**
     * 获取单个报表名称的信息
     * @param reportName String
     * @return SysReportInfo
     */
    public SysReportInfo getMaxReport(String reportName) {
        manager = ReportManager.getInstance();
        ReportAutoRunner rep = null;
        try {
            rep = manager.getReport3(reportName);
        } catch (Exception ex) {
            System.out.println("错误："+ex);
        }
        // If the lookup threw, rep is still null here and is passed to SysReportInfo as is.
        return new SysReportInfo(rep,0);
    }

    /**
     * 获取单个报表的文件名（输出数据之后可以得到）
     * @return String
     */
    public String getMaxReportFileName(String reportName) {
        manager = ReportManager.getInstance();
        ReportAutoRunner rep = null;
        try {
            rep = manager.getReport3(reportName);
        } catch (Exception ex) {
            System.out.println("错误的报表名称：" + reportName);
        }
        // A null rep means the lookup failed, and the caller gets null instead of a path.
        if (rep != null)
            return rep.buildReportFilePath();
        else
            return null;
    }
    /**
    * 获取单个报表的文件名（输出数据之后可以得到）
    * @return String
    */
   public String getSysReportFileName(String reportName) {
       manager = ReportManager.getInstance();
       ReportAutoRunner rep = null;
       try {
           rep = manager.getReport3(reportName);
       } catch (Exception ex) {
           System.out.println("错误的报表名称：" + reportName);
       }
       // Same lookup and null handling as getMaxReportFileName.
       if (rep != null)
           return rep.buildReportFilePath();
       else
           return null;
   }


}
