/*
 * Holds report engine settings read from a properties resource in the web application. The static
 * servletContext and configPath must be assigned before init. getInstance lazily creates the one
 * shared instance and runs SysReportEncodeUtil.initialize once at creation, but it does not load
 * properties. init reads the resource and copies its keys into fields that the getters return.
 * Until then, and for missing keys, string getters give null and int getters give 0.
 */
package com.calvitro.reportengine.config;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ReportConfig implements ReportInitPathFace
{
	/**
	 * Public statics shared by the whole process, used by loadProperties to locate the resource.
	 */
	public static javax.servlet.ServletContext servletContext = null;
	public static String configPath = null;

    private static ReportConfig instance;

    private String reportHome = null;

    private int reportHomeType = 0;

    private String projectName = null;

    private String dbConnClassName = null;

    private String viewerVersion = null;

    private String engineExpand = null;

    private String submitExpand = null;

    private int debugLevel = 0;

    private String debugLogFile = null;

    private String sqlEncode = null;

    private String resultSetEncode = null;

    private boolean initialized = false;

    /**
     * Synchronized so that concurrent first calls create a single instance and run the encoding
     * initialization once.
     */
    public static synchronized ReportConfig getInstance()
    {
        if (instance == null)
        {
            instance = new ReportConfig();
            SysReportEncodeUtil.initialize();
        }
        return instance;
    }

    /**
     * Each call rereads the resource and overwrites every field.
     */
    public void init()
    {
        loadProperties();
    }

    /**
     * A load failure is written with its stack trace to standard error. Parsing then continues on
     * empty Properties, leaving string fields null and int fields 0.
     */
    private String loadProperties()
    {
        InputStream in = null;
        Properties prop = new Properties();
        try
        {
        	in = servletContext.getResourceAsStream(configPath);
            prop.load(in);
        }
        catch (Exception e)
        {
            System.err.println("读取报表路径错误，请检查报表路径！");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Errors from closing the stream are ignored so that they cannot stop the fields
                // from being filled.
                if (in != null)
                    in.close();
            }
            catch (Exception ex)
            {
            }
        }
        if (prop != null)
        {
            String rhType = prop.getProperty("REPORT_HOME_TYPE");
            try
            {
                // A missing or non-numeric value makes parseInt throw: "2" gives 2, while "abc" or
                // an absent key falls back to 0.
                this.reportHomeType = Integer.parseInt(rhType);
            }
            catch (Exception ex)
            {
                this.reportHomeType = 0;
            }

            String debugLvel = prop.getProperty("REPORT_DEBUG_LEVEL");
            try
            {
                this.debugLevel = Integer.parseInt(debugLvel);
            }
            catch (Exception ex)
            {
                this.debugLevel = 0;
            }

            // Property keys differ from field names, for example REPORTPROJECT_NAME fills
            // projectName.
            this.reportHome = prop.getProperty("REPORT_HOME");
            this.projectName = prop.getProperty("REPORTPROJECT_NAME");
            this.dbConnClassName = prop.getProperty("DBCONN_CLASS");
            this.viewerVersion = prop.getProperty("MAX_REPORTVIEWER_VERSION");
            this.engineExpand = prop.getProperty("REPORTENGINE_EXPAND");
            this.submitExpand = prop.getProperty("REPORTSUBMIT_EXPAND");
            this.debugLogFile = prop.getProperty("REPORT_DEBUG_LOGFILE");
            this.sqlEncode = prop.getProperty("REPORT_SQL_ENCODE");
            this.resultSetEncode = prop.getProperty("REPORT_RESULTSET_ENCODE");
        }

        return reportHome;
    }


    
    public int getReportHomeType()
    {
    	return this.reportHomeType;
    }
    
    public String getReportHome() {
		return this.reportHome;
	}

	public String getSysReportProjectName() {
		return projectName;
	}

	public String GetDbConnectionClassName()
	{
		return this.dbConnClassName;
	}

	public String getSysReportViewVer() {
		return viewerVersion;
	}
	
	public String getSysReportEngineExpand()
	{
		return engineExpand;
	}
	
	public String getSysReportSubmitExpand()
	{
		return this.submitExpand;
	}

	public int getReportDebugLevel()
	{
		return this.debugLevel;
	}

	public String getReportDebugFileName()
	{
		return this.debugLogFile;
	}

	public String getSqlEncode()
	{
		return this.sqlEncode;
	}

	public String getResultSetEncode()
	{
		return this.resultSetEncode;
	}
}
