package com.calvitro.maxreports.service;

import com.calvitro.maxreports.log.ReportLogger;
import com.calvitro.reports.model.ProjectInfo;
import com.calvitro.reports.model.ProjectManager;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

/**
 * класс-фабрика списков проектов.
 */
public class MaxProjectListImpl implements SysProjectListFace {
    /** Max-реализация менеджера проектов */
    private ProjectManager projectManager;

    public MaxProjectListImpl(){
        projectManager = ProjectManager.getInstance();
    }

    /** Returns the projects known to the project manager.
    @return HashMap - Map - именованный список проектов 
    <(String) project. Name, (SysProjectInfo) project description> */
    public HashMap getMaxProjectsList(){
        HashMap projectsMap = new HashMap() ;

        ProjectInfo prj = null;

        // Visits indexes 0 to count-1 and re-reads the count on every pass. A count of zero adds
        // nothing.
        for(int i=0;i<=(projectManager.getProjectCount()-1);i++) {
            prj = projectManager.getProject(i);
            if(prj != null){
                // Projects with the same name overwrite each other, so only the last one at the
                // highest index stays in the map. Null entries are skipped.
                projectsMap .put(prj.getProjectName(), new SysProjectInfo(prj,0));
            }
        }
        return projectsMap;
    };

    /** Returns the SysProjectInfo 
    object representing the concrete project with 
    the concrete name. 
    @param projectName Project name. 
    @return the project description, or null if the project is not found
    */
    public SysProjectInfo getMaxProjectInfo(String projectName){
        ProjectInfo prj = null;

        // Any exception from the lookup is treated as "not found", so callers only ever see null.
        try { 
            prj = projectManager.getProject(projectName);
        }
        catch (Exception e) { prj = null; }

        if( prj == null ) { 
            if (ReportLogger.debugEnabled )  ReportLogger.logMessage("can not find project:"+projectName); 
            return null; 
        }

        return new SysProjectInfo(prj,0);
    };

    /** Returns the reports list
     in project object representation.
    @return SysReportsListFace ReportsListFace object
    */
    public SysReportsListFace getMaxProjectReportsList(String projectName){
        // Builds a new list on every call.
        return  (new MaxReportsList(projectName));
    };
}
