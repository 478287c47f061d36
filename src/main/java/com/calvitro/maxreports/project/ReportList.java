/*
 * Lists, looks up, removes and saves report definitions held by the shared ReportProjectManager,
 * either for one named project or, when no name is given, across every project it holds. The
 * constructor fixes the mode through noProject and, for a named project, caches that project's
 * ReportManager2 in sysReports. getMaxReportsList, findReport and removeMaxReport branch on that
 * mode, while getMaxReport and both file-name getters go through findReport.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportManager2;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportProjectManager;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportWrapper;
import com.calvitro.maxreports.output.ReportLog;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ReportList implements SysReportsListFace {

    /**
     * Reports of the named project. In all-projects mode it starts null, and getMaxReportsList
     * reuses it as a loop variable, leaving it on the last project's reports.
     */
    private ReportManager2 sysReports = null;
    private ReportProjectManager reportManager = ReportProjectManager.getInstance();
    private String projectName = null;
    /**
     * True when no project name was supplied; it selects all-projects lookups and makes update and
     * remove return false.
     */
    private boolean noProject = false;
    private ReportCommandClient config = null;

    public ReportList(String sysproject) {
        ReportCommandClient initConfig = new ReportCommandClient();
        initConfig.reset();

        projectName = sysproject;
        // A null name gives the same mode as the no-argument constructor.
        noProject = (projectName == null);
        if (!noProject) {
            sysReports = reportManager.getProjectReports(projectName);
        }
    }

    public ReportList() {
        noProject = true;
    }

    /**
     * 获得最大的报表的列表
     *
     * @return java.util.HashMap
     */
    public HashMap getMaxReportsList() {
        HashMap<String, SysReportInfo> HR = new HashMap<String, SysReportInfo>();
        // A named project whose reports could not be loaded yields an empty map rather than an
        // error.
        if ((!noProject) && (sysReports == null)) {
            return HR;
        }

        //生成数据
        ReportWrapper rex = null;
        if (!noProject) {
            // Index runs from 0 to count-1, so a count of zero skips the loop; null slots are left
            // out.
            for (int i = 0; i <= (sysReports.getReportCount() - 1); i++) {
                rex = sysReports.getReport(i);
                if (rex != null) {
                    // Keys are report names, so a later report with the same name replaces the
                    // earlier entry, e.g. two projects each holding "Sales" leave only the
                    // higher-numbered project's report.
                    HR.put(rex.getReportName(), new SysReportInfo(rex, 0));
                }
            }
            return HR;
        } else {
            for (int iProject = 0; iProject <= (reportManager.getProjectCount() - 1); iProject++) {
                sysReports = reportManager.getProjectReports(iProject);
                for (int i = 0; i <= (sysReports.getReportCount() - 1); i++) {
                    rex = sysReports.getReport(i);
                    if (rex != null) {
                        HR.put(rex.getReportName(), new SysReportInfo(rex, 0));
                    }
                }
            }
            return HR;
        }
    }

    /**
     * 更新最大的报表
     */
    public boolean updateMaxReports(String projectName) {
        // Saves the named project whatever project this instance was built for.
        return reportManager.saveProject(projectName,false);
    }

    /**
     * 更新最大的报表
     */
    public boolean updateMaxReports() {
        if (noProject) {
            ReportLog.logMessage("can not find update project,must use new SysReportsList(String projectName)");
            return false;
        }
        return reportManager.saveProject(projectName,false);
    }

    /**
     * 移除最大的报表
     *
     * @param reportName 报表名称
     */
    public boolean removeMaxReport(String reportName) {
        if (noProject) {
            ReportLog.logMessage("can not find project,must use new SysReportsList(String projectName)");
            return false;
        }
        // In named mode removal goes through the cached project reports; the early false returns
        // cover all-projects mode and a project that failed to load.
        if (sysReports == null) {
            ReportLog.logMessage("can not find project,must use new SysReportsList(String projectName)");
            return false;
        }
        return sysReports.removeReport(reportName);
    }

    /**
     * Searches the cached project in named mode or the whole manager otherwise; an unknown name is
     * logged and null is returned.
     */
    private ReportWrapper findReport(String sysReportName) {
        ReportWrapper rew = null;
        if (!noProject) {
            rew = sysReports.getReport(sysReportName);
        } else {
            rew = reportManager.findReport(sysReportName);
        }
        if (rew == null) {
            ReportLog.logMessage("Report name error" + sysReportName);
        }
        return rew;
    }

    /**
     * 获得最大的报表的具体报表
     *
     * @param SysReportName 报表名称
     * @return com.calvitro.report.SysReportInfo 报表定义结构
     */
    public SysReportInfo getMaxReport(String SysReportName) {
        ReportWrapper rew = findReport(SysReportName);
        // A report that was not found arrives here as null and is still wrapped, so callers
        // receive a SysReportInfo rather than null.
        return new SysReportInfo(rew, 0);
    }

    /**
     * 获得最大的报表文件名称
     *
     * @param sysReportName 报表名称
     * @return 报表文件名称
     */
    public String getMaxReportFileName(String sysReportName) {
        ReportWrapper rew = findReport(sysReportName);
        if (rew != null) {
            return rew.getReportFileName();
        } else {
            return null;
        }
    }

    /**
     * 获得最大的报表文件名称
     *
     * @param sysReportName 报表名称
     * @return 报表文件名称
     */
    public String getSysReportFileName(String sysReportName) {
        // Same lookup as getMaxReportFileName; null when the name is not found.
        ReportWrapper rew = findReport(sysReportName);
        if (rew != null) {
            return rew.getReportFileName();
        } else {
            return null;
        }
    }
}
