/*
 * Exposes the projects held by the shared ReportProjectManager instance through
 * SysProjectListFace, wrapping each ProjectInfo in a SysProjectInfo built with 0, and hands out a
 * MaxReportsManager for one project's report list.
 */
package com.calvitro.Oo00000O00OO0o00000ooO.reportengine;

import com.calvitro.Oo00000O00OO0o00000ooO.project.ProjectInfo;
import com.calvitro.Oo00000O00OO0o00000ooO.project.ReportProjectManager;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectListImpl implements SysProjectListFace {
    private ReportProjectManager registry = ReportProjectManager.getInstance();

    public ProjectListImpl() {
    }

    public HashMap getMaxProjectsList() {
        HashMap ht = new HashMap();
        ProjectInfo item = null;
        // Indexes run from 0 to count minus 1; null slots are skipped, and a repeated project name
        // keeps the last project put under it.
        for (int i = 0; i <= registry.getProjectCount() - 1; i++) {
            item = registry.getProject(i);
            if (item != null) {
                ht.put(item.getProjectName(), new SysProjectInfo(item, 0));
            }
        }
        return ht;
    }

    public SysProjectInfo getMaxProjectInfo(String projectName) {
        ProjectInfo item = null;
        // A lookup that throws leaves item null, so a SysProjectInfo wrapping null is still
        // returned.
        try {
            item = registry.getProject(projectName);
        } catch (Exception ex) {

        }
        return new SysProjectInfo(item, 0);
    }

    public SysReportsListFace getMaxProjectReportsList(String projectName) {
        SysReportsListFace reportList = new MaxReportsManager(projectName);
        return reportList;
    }
}
