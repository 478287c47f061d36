/*
 * Looks up reports and report parameters in the report structure configuration for one data source
 * name. Lookups scan the configuration's 1-based report and parameter lists, matching names
 * case-insensitively. Each report found is wrapped in a new ScheduledReport that carries the
 * source name and the whole configuration. A null configuration is tolerated: every method checks
 * it first and returns null, 0 or a fixed fallback string.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.project;

import com.calvitro.maxreport.event.SoftdogConfig;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

/**
 * 报表查找类
 */
public class ReportLookup {

    //结构配置文件
    private SysReportsImpl sysReports = null;

    //数据源名称
    private String sourceName = null;

    /**
     * 构造报表查找类对象
     * @param sourceName 数据源名称
     * @param sysReports 结构配置文件
     */
    public ReportLookup(String sourceName, Object sysReports) {
        this.sourceName = sourceName;
        // The configuration arrives as Object and is cast here, so an object of another type fails
        // at construction, while null passes and is handled by each method.
        this.sysReports = (SysReportsImpl)sysReports;
    }

    /**
     * 由报表文件中报表名称查找其对应报表
     * @param reportName 报表名称
     * @return 报表控制对象
     */
    public ScheduledReport getReport(String reportName) {
        if (sysReports == null) {
            return null;
        }
        // Returns the first report whose name matches case-insensitively; each call builds a new
        // ScheduledReport, so callers do not share instances.
        for (int i=1; i<=sysReports.getReports(1).get_$ReportCount(); i++) {
            if (sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(reportName)) {
                return new ScheduledReport(sourceName, sysReports, (ReportTypeImpl)sysReports.getReports(1).getReport(i));
            }
        }
        return null;
    }

    /**
     * 由报表文件中报表序号查找其对应报表
     * @param index 报表序号
     * @return 报表控制对象
     */
    public ScheduledReport getReport(int index) {
        if (sysReports == null) {
            return null;
        }
        // The public index is 0-based while the report list is 1-based: with 3 reports, index 0
        // maps to report 1 and index 2 to report 3, while index 3 or -1 returns null.
        int  rpt = index+1;
        if ((rpt<1) || (rpt>sysReports.getReports(1).get_$ReportCount())) {
            return null;
        }
        return new ScheduledReport(sourceName, sysReports, (ReportTypeImpl)sysReports.getReports(1).getReport(rpt));
    }


    /**
     * 获取报表数量
     * @return 报表数量
     */
    public int  getReportCount() {
        if(sysReports == null){
            return 0;
        }
        return sysReports.getReports(1).get_$ReportCount();
    }

    /**
     * 根据参数名称获取报表参数
     * @param paramName 参数名称
     * @return 报表参数
     */
    public ParamInfo  getParamByName(String paramName)  {
        if (sysReports == null) {
            return null;
        }
        // Uses the same case-insensitive first-match scan as the report lookup, wrapping the match
        // in a new ParamInfo.
        for (int i=1; i<=sysReports.getParams(1).get_$ParamCount(); i++) {
            if (sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName)) {
                return new ParamInfo((ParamTypeImpl)sysReports.getParams(1).getParam(i));
            }
        }
        return null;
    }

    /**
     * 获取版本信息
     * @return 版本信息
     */
    public String getSysVersion() {
        if (sysReports == null) {
            // Without a configuration the version falls back to "10".
            return "10";
        }
        return sysReports.getSysversion();
    }

    /**
     * 获取产品类型
     * @return 产品类型
     */
    public String getProductType() {
        // The product type comes from the configuration only when a configuration exists and
        // SoftdogConfig reports the softdog check disabled; in every other case the fixed value
        // "probational" is returned.
        if (sysReports == null) {
            return "probational";
        }
        else
        if (!SoftdogConfig.isSoftdogEnabled()) {
            return sysReports.getProductType();
        }
        else {
            return "probational";
        }
    }
}
