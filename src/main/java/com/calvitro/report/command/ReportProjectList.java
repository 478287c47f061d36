/*
 * Adapts the ProjectManager singleton to SysProjectListFace. It wraps each ProjectInfo in a
 * SysProjectInfo, either for every project in a name-keyed map or for one project looked up by
 * name. The report list for a project is delegated to a new MaxReportsList.
 */
package com.calvitro.report.command;

import com.calvitro.report.console.ReportLogger;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ProjectInfo;
import com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports.ProjectManager;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

/**
 *  缺省工程列表的实现，基于缺省ProjectManager
 *
 */

public class ReportProjectList implements SysProjectListFace {

    private ProjectManager projectManager = null;

    public ReportProjectList() {
        this.projectManager = ProjectManager.getInstance();
    }

    public HashMap getMaxProjectsList() {
        HashMap projectslist = new HashMap();
        ProjectInfo pinfo = null;
        // Walks indexes 0 to count-1. Null entries are skipped, and two projects with the same
        // name leave only the later one in the map.
        for (int f = 0; f <= projectManager.getProjectCount() - 1; f++) {
            pinfo = projectManager.getProjectAt(f);
            if (pinfo != null) {
                projectslist.put(pinfo.getProjectName(),
                        new SysProjectInfo(pinfo, 0));
            }
        }
        return projectslist;
    }

    public SysProjectInfo getMaxProjectInfo(String projectname) {
        ProjectInfo pinfo = null;
        // An exception from the lookup is treated as "not found". The miss is logged only when
        // detailed logging is on, and the caller gets null.
        try {
            pinfo = this.projectManager.getProjectByName(projectname);
        } catch (Exception e) {
            pinfo = null;
        }
        if (pinfo == null) {
            if (ReportLogger.detailLogEnabled)
                ReportLogger.reportWithTimestamp("can not find project:" +
                        projectname);
            return null;
        } else {
            return new SysProjectInfo(pinfo, 0);
        }
    }

    public SysReportsListFace getMaxProjectReportsList(String projectname) {
        // A new list is built on every call, without first checking that the project exists.
        SysReportsListFace reportslist = new MaxReportsList(projectname);
        return reportslist;
    }
}
