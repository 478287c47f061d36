/*
 * Adapts the singleton ReportProjectManager to SysProjectListFace. Listing and lookup wrap each
 * ProjectInfo in a SysProjectInfo built with 0 as its second argument. The reload methods call the
 * manager's static loaders, and report lists are created per project name as ProjectReportList.
 */
package com.calvitro.report.command2;

import com.calvitro.designer.command2.ReportProjectManager;
import com.calvitro.designer.command2.ProjectInfo;
import com.calvitro.app.logging.ReportLog;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

/**
 * Implementation of SysProjectListFace backed by the project manager
 */
public class ProjectList implements SysProjectListFace
{

    /**
     * Fetched once when this object is built; every listing and lookup below reads through this
     * reference.
     */
    private ReportProjectManager projectConfig = ReportProjectManager.getInstance ();

    public HashMap getMaxProjectsList ()
    {
        HashMap retInfo = new HashMap ();
        ProjectInfo pi = null;
        // Indexes run from 0 to count minus 1, and null entries are skipped; if two projects share
        // a name, the later one replaces the earlier one in the map.
        for ( int i = 0; i <= projectConfig.getProjectCount () - 1; i++ )
        {
            pi = projectConfig.getProject ( i );
            if ( pi != null )
            {
                retInfo.put ( pi.getProjectName (), new SysProjectInfo ( pi, 0 ) );
            }
        }
        return retInfo;
    }

    public SysProjectInfo getMaxProjectInfo ( String projectName )
    {
        ProjectInfo pi = null;
        // Any exception from the lookup is treated like a missing project, so callers only ever
        // see null for either case.
        try
        {
            pi = projectConfig.getProject ( projectName );
        }
        catch ( Exception e )
        {
            pi = null;
        }
        if ( pi == null )
        {
            if ( ReportLog.twoLowBitsSet )
            {
                ReportLog.logMessage ( "can not find project:" + projectName );
            }
            return null;
        }
        return new SysProjectInfo ( pi, 0 );
    }

    public void reloadMaxProjectConfig ()
    {
        ReportProjectManager.reload ();
    }

    public void reloadMaxProjects ()
    {
        ReportProjectManager.loadAllProjects ();
    }

    public void reloadMaxProject ( String projectName )
    {
        ReportProjectManager.loadProject ( projectName );
    }

    public SysReportsListFace getMaxProjectReportsList ( String projectName )
    {
        SysReportsListFace reportsList = new ProjectReportList ( projectName );
        return reportsList;
    }

}
