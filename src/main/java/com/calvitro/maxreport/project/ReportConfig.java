/*
 * Holds report settings read once from a properties file into a process-wide singleton. Callers
 * set the static pathPrefix and configFileName, obtain the object through getInstance, then call
 * init so loadConfig fills the fields; the getters only return what that load stored. If the file
 * cannot be read, the error is printed and each setting keeps a default: 0 for the numbers, false
 * for MULTI_PROJECTS and null for the strings.
 */
package com.calvitro.maxreport.project;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ReportConfig implements ReportInitPathFace {
	/**
	 * Prepended to configFileName with no separator added, so it needs its own trailing one:
	 * "/opt/app/" plus "report.properties" gives "/opt/app/report.properties".
	 */
	public static String pathPrefix = null;
	public static String configFileName = null;
	
	private static ReportConfig instance;
	
	private String reportHome = null;
	private int reportHomeType = 0;
	private String projectName = null;
	private String dbConnClassName = null;
	private String maxViewerVersion = null;
	private String engineExpand = null;
	private String submitExpand = null;	
	private int debugLevel = 0;
	private String debugLogFile = null;	
	private String sqlEncode = null;
	private String resultSetEncode = null;
	private boolean maxReportsMultiProjects = false;	
	private String tools = null;
	private int queryTimeOut = 0;
	private String serverEncode = null;
	private boolean loaded = false;	
	
	// 单例模式
	public static synchronized ReportConfig getInstance() {
		if (instance == null) {
			instance = new ReportConfig();
			SysReportEncodeUtil.init();
		}
		return instance;
	}
	
	public void init() {
		loadConfig();
	}
	
	/**
	 * Each call overwrites every field from the file; the returned reportHome is discarded by
	 * init.
	 */
	private String loadConfig() {
		InputStream fis = null;
		Properties ppr = new Properties();
		String cfgfl = configFileName;
			
		if(pathPrefix != null && pathPrefix.length() >0)
			cfgfl = pathPrefix + cfgfl;
		
		try {	
			fis = new FileInputStream(cfgfl);
			ppr.load(fis);
		} catch (Exception e) {
			System.err.println("Read report files path error,please check it!");
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {}
		}

		if (ppr != null) {
			String temp = ppr.getProperty("REPORT_HOME_TYPE");
			try {
				// An absent or non-numeric value makes parseInt throw, and the field resets to 0
				// instead of failing the load.
				reportHomeType = Integer.parseInt(temp);
			} catch (Exception el) {
				reportHomeType = 0;
			}
			temp = ppr.getProperty("REPORT_DEBUG_LEVEL");
			try {
				debugLevel = Integer.parseInt(temp);
			} catch (Exception el) {
				debugLevel = 0;
			}
			temp = ppr.getProperty("REPORT_QUERY_TIMEOUT");
			try {
				queryTimeOut = Integer.parseInt(temp);
				// Negative timeouts clamp to 0, so "-5" ends up the same as an absent key.
				if (queryTimeOut < 0) queryTimeOut = 0;
			} catch (Exception el) {
				queryTimeOut = 0;
			}		
			reportHome = ppr.getProperty("REPORT_HOME");
			projectName = ppr.getProperty("REPORTPROJECT_NAME");
			dbConnClassName = ppr.getProperty("DBCONN_CLASS");
			maxViewerVersion = ppr.getProperty("MAX_REPORTVIEWER_VERSION");
			engineExpand = ppr.getProperty("REPORTENGINE_EXPAND");
			submitExpand = ppr.getProperty("REPORTSUBMIT_EXPAND");
			debugLogFile = ppr.getProperty("REPORT_DEBUG_LOGFILE");
			sqlEncode = ppr.getProperty("REPORT_SQL_ENCODE");	
			resultSetEncode = ppr.getProperty("REPORT_RESULTSET_ENCODE");
			tools = ppr.getProperty("REPORT_TOOLS");
			String temp1 = ppr.getProperty("MULTI_PROJECTS");
			if (temp1 == null || temp1.length() == 0) temp1 = "False";
			// Boolean.valueOf ignores case: "TRUE" or "true" gives true, while "yes" or "1" gives
			// false.
			maxReportsMultiProjects = Boolean.valueOf(temp1).booleanValue();	
			serverEncode = ppr.getProperty("REPORT_SERVER_ENCODE");
		}
		return reportHome;
	}

	public int getReportHomeType() {
		return reportHomeType;
	}
	
	public String getReportHome() {
		return reportHome;
	}

	public String getSysReportProjectName() {
		return projectName;
	}
	
	public String GetDbConnectionClassName() {
		return dbConnClassName;
	}
	
	public String getSysReportViewVer() {
		return maxViewerVersion;
	}
	
	public String getSysReportEngineExpand() {
		return engineExpand;
	}
	
	public String getSysReportSubmitExpand() {
		return submitExpand;
	}
	
	public int getReportDebugLevel() {
		return debugLevel;
	}
	
	public String getReportDebugFileName() {
		return debugLogFile;
	}
	
	public String getReportSqlEncode() {
		return sqlEncode;
	}
	
	public String getReportResultSetEncode() {
		return resultSetEncode;
	}
	
	public boolean isMaxReportsMultiProjects() {
		return maxReportsMultiProjects;
	}
	
	public String getReportTools() {
		// A null REPORT_TOOLS is replaced by an empty string and kept, so this getter never
		// returns null.
		if (tools == null) tools = "";
		return tools;		
	}

	public int getReportQueryTimeOut() {
		return queryTimeOut;
	}
	
	public String getReportServerEncode() {
		return serverEncode;
	}
}
