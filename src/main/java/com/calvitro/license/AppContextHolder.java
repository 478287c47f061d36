/*
 * Holds report configuration read from a properties resource of the web application, in one
 * shared, lazily created instance. Callers set the static servletContext and configResourcePath,
 * get the instance through getInstance, and then call load. Until load runs, the getters return
 * the constructor's nulls, zeros and false. Each load reads the resource again and assigns every
 * setting, so a later call replaces all earlier values.
 */
package com.calvitro.license;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

public class AppContextHolder
    implements ReportInitPathFace
{

    public AppContextHolder()
    {
        reportHome = null;
        reportHomeType = 0;
        projectName = null;
        dbConnClassName = null;
        maxViewerVersion = null;
        engineExpand = null;
        submitExpand = null;
        debugLogFile = null;
        sqlEncode = null;
        resultSetEncode = null;
        multiProjects = false;
        reportTools = null;
        debugLevel = 0;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     * SysReportEncodeUtil.initEncodeUtil runs only in that first call. It never calls load, so the
     * caller must do that after setting the static fields.
     */
    public static synchronized AppContextHolder getInstance()
    {
        if(instance == null)
        {
            instance = new AppContextHolder();
            SysReportEncodeUtil.initEncodeUtil();
        }
        return instance;
    }

    /**
     * Must come after servletContext and configResourcePath are set. If either is unset or the
     * resource is missing, the read throws and the error is printed. Every setting then falls back
     * to null, 0 or false.
     */
    public void load()
    {
        loadProperties();
    }

    private String loadProperties()
    {
        InputStream filein = null;
        Properties prop = new Properties();
        try
        {
            filein = servletContext.getResourceAsStream(configResourcePath);
            prop.load(filein);
        }
        catch(Exception e)
        {
            System.err.println("Read report files path error,please check it!");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(filein != null)
                    filein.close();
            }
            catch(Exception e2) { }
        }
        // Also reached after a failed read. In that case prop is empty and every getProperty below
        // returns null.
        if(prop != null)
        {
            String tempStr = prop.getProperty("REPORT_HOME_TYPE");
            try
            {
                // A missing or non-numeric value such as null or "abc" makes parseInt throw, so
                // the type becomes 0; "2" gives 2.
                reportHomeType = Integer.parseInt(tempStr);
            }
            catch(Exception e3)
            {
                reportHomeType = 0;
            }
            tempStr = prop.getProperty("REPORT_DEBUG_LEVEL");
            try
            {
                // The same fallback applies here: an absent or malformed level becomes 0.
                debugLevel = Integer.parseInt(tempStr);
            }
            catch(Exception e3)
            {
                debugLevel = 0;
            }
            reportHome = prop.getProperty("REPORT_HOME");
            projectName = prop.getProperty("REPORTPROJECT_NAME");
            dbConnClassName = prop.getProperty("DBCONN_CLASS");
            maxViewerVersion = prop.getProperty("MAX_REPORTVIEWER_VERSION");
            engineExpand = prop.getProperty("REPORTENGINE_EXPAND");
            submitExpand = prop.getProperty("REPORTSUBMIT_EXPAND");
            debugLogFile = prop.getProperty("REPORT_DEBUG_LOGFILE");
            sqlEncode = prop.getProperty("REPORT_SQL_ENCODE");
            resultSetEncode = prop.getProperty("REPORT_RESULTSET_ENCODE");
            reportTools = prop.getProperty("REPORT_TOOLS");
            tempStr = prop.getProperty("MULTI_PROJECTS");
            if(tempStr == null || tempStr.length() == 0)
                tempStr = "False";
            // Boolean.valueOf ignores case, so "true" or "TRUE" enables multiple projects. "yes",
            // "1", empty or missing give false.
            multiProjects = Boolean.valueOf(tempStr).booleanValue();
        }
        return reportHome;
    }

    public int getReportHomeType()
    {
        return reportHomeType;
    }

    public String getReportHome()
    {
        return reportHome;
    }

    public String getSysReportProjectName()
    {
        return projectName;
    }

    public String GetDbConnectionClassName()
    {
        return dbConnClassName;
    }

    public String getSysReportViewVer()
    {
        return maxViewerVersion;
    }

    public String getSysReportEngineExpand()
    {
        return engineExpand;
    }

    public String getSysReportSubmitExpand()
    {
        return submitExpand;
    }

    public int getReportDebugLevel()
    {
        return debugLevel;
    }

    public String getReportDebugFileName()
    {
        return debugLogFile;
    }

    public String getReportSqlEncode()
    {
        return sqlEncode;
    }

    public String getReportResultSetEncode()
    {
        return resultSetEncode;
    }

    public boolean isMaxReportsMultiProjects()
    {
        return multiProjects;
    }

    public String getTools()
    {
        // A missing REPORT_TOOLS is replaced by an empty string and stored, so this getter never
        // returns null.
        if(reportTools == null)
            reportTools = "";
        return reportTools;
    }

    /**
     * Static so they can be set before the instance exists; loadProperties reads both on each
     * load.
     */
    public static ServletContext servletContext = null;
    public static String configResourcePath = null;
    private static AppContextHolder instance;
    private String reportHome;
    private int reportHomeType;
    private String projectName;
    private String dbConnClassName;
    private String maxViewerVersion;
    private String engineExpand;
    private String submitExpand;
    private String debugLogFile;
    private String sqlEncode;
    private String resultSetEncode;
    private boolean multiProjects;
    private String reportTools;
    private int debugLevel;

}
