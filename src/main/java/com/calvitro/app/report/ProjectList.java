package com.calvitro.app.report;

import com.calvitro.app.data.ProjectInfo;
import com.calvitro.app.data.ReportProjectManager;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

/**
 * 项目列表，实现 SysProjectListFace 接口。
 * 
 * 本类已实现 SysProjectListFace 接口的所有方法。
 * 
 * @see com.calvitro.report.SysProjectListFace
 * 
 */

public class ProjectList implements SysProjectListFace {

    private ReportProjectManager context = null;

    /**
     * 构造函数。
     */
    public ProjectList() {
        this.context = ReportProjectManager.getInstance();
    }

    /**
     * 获得所有项目的信息，以项目名为键。
     * @return 项目名到 SysProjectInfo 的映射。
     * 本方法永远不应返回 null。
     */
    public HashMap getMaxProjectsList() {
        HashMap it = new HashMap();
        ProjectInfo temp = null;
        SysProjectInfo info = null;
        for(int i = 0; i <= this.context.getProjectCount() - 1; i++) {
            temp = this.context.getProjectByIndex(i);
            // Null project slots are skipped rather than stored.
            if(temp == null)
                continue;
            info = new SysProjectInfo(temp, 0);
            // Projects with the same name collapse to one entry, and the later index wins. With no
            // projects the map is empty.
            it.put(temp.getName(), info);
        }
        return it;
    }

    /**
     * 获得项目信息 SysProjectInfo 对象。
     * @param projectName String 项目名。
     * @return 返回项目的信息，查找项目出错时以 null 项目构造。
     */
    public SysProjectInfo getMaxProjectInfo(String projectName) {
        ProjectInfo temp = null;
        try {
            temp = this.context.getProjectByName(projectName);
        } catch(Exception e) {}
        SysProjectInfo info = new SysProjectInfo(temp, 0);
        return info;
    }

    /**
     * 获得确定项目的所有报表。
     * @param projectName String 项目名。
     * @return 返回该项目的 SysReportsListFace 对象。
     * 本方法永远不应返回 null。
     */
    public SysReportsListFace getMaxProjectReportsList(String projectName) {
        // A new provider is created on each call, and the result is never null.
        SysReportsListFace pf = new ReportListProvider(projectName);
        return pf;
    }

}
