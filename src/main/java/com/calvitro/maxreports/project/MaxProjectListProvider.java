/*
 * Answers project queries for SysProjectListFace by reading from the ReportProjectManager
 * singleton and wrapping each ProjectInfo in a SysProjectInfo. The reload methods pass straight
 * through to static ReportProjectManager calls.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ProjectInfo;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportProjectManager;
import com.calvitro.maxreports.output.ReportLog;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxProjectListProvider implements SysProjectListFace {
    private ReportProjectManager reportManager;

    public MaxProjectListProvider() {
        reportManager = ReportProjectManager.getInstance();
    }

    public HashMap getMaxProjectsList() {
        HashMap hFolder = new HashMap();
        ProjectInfo folder = null;
        // Walks indices 0 to count minus one and skips null entries. Projects are keyed by name,
        // so a later project with a duplicate name replaces an earlier one.
        for (int i = 0; i <= reportManager.getProjectCount() - 1; i++) {
            folder = reportManager.getProject(i);
            if (folder != null) {
                hFolder.put(folder.getName(), new SysProjectInfo(folder, 0));
            }
        }
        return hFolder;
    }

    public SysProjectInfo getMaxProjectInfo(String maxProject) {
        ProjectInfo project = null;
        try {
            // Any exception from the lookup is treated like a missing project: a warning is logged
            // when warnEnabled is set, and null is returned.
            project = reportManager.getProject(maxProject);
        } catch (Exception e) {
            project = null;
        }
        if (project == null) {
            if (ReportLog.warnEnabled)
                ReportLog.logMessage("can not find project:" + maxProject);
            return null;
        }
        return new SysProjectInfo(project, 0);
    }

    public void reloadMaxProjectConfig() {
        ReportProjectManager.reset();
    }

    public void reloadMaxProjects() {
        ReportProjectManager.loadAllProjects();
    }

    public void reloadMaxProject(String maxProject) {
        ReportProjectManager.loadProject(maxProject);
    }

    public SysReportsListFace getMaxProjectReportsList(String maxProject) {
        // Builds a new ReportList for the given name on every call.
        SysReportsListFace rList = new ReportList(maxProject);
        return rList;
    }

}
