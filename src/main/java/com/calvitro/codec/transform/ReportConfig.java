/*
 * Holds report settings for the process as a single shared instance, read from a properties
 * resource. The resource is located through the static servletContext and configPath, so both must
 * be set before loadConfig is called. getInstance creates the instance under the class lock and
 * runs SysReportEncodeUtil.init only on the first call. Each load overwrites every field, and the
 * getters return whatever the last load stored, with null for absent string keys.
 */
package com.calvitro.codec.transform;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ReportConfig implements ReportInitPathFace {
	
	public static ServletContext servletContext = null;
	public static String configPath = null;
	
	private static ReportConfig instance;

	private String reportHome = null; 
	private int reportHomeType = 0; 
	private String projectName = null; 
	private String dbConnClassName = null; 
	private String viewVersion = null;
	private String engineExpand = null;
	private String submitExpand = null;
	private int debugLevel = 0;
	private String debugFileName = null;
	private String sqlEncode = null;
	private String resultSetEncode = null;
	private boolean maxReportsMultiProjects = false;
	private String tools = null;
	
	private boolean enabledFlag = false;
	
	public static synchronized ReportConfig getInstance(){
		if (instance == null) {
			instance = new ReportConfig();
			SysReportEncodeUtil.init();
		}
				
		return instance;
	}
	
	public void loadConfig() {
		loadProperties();
	}
	
	private String loadProperties(){

		InputStream is = null;
		Properties properties = new Properties();
		try {
			is = servletContext.getResourceAsStream(configPath);
			properties.load(is);
		} catch (Exception e) {
			System.err.println("Read report files path error,please check it!");
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {}
		}

		if (properties != null) {
			String s = null;
			s = properties.getProperty("REPORT_HOME_TYPE");
			try {
				// parseInt throws on a missing or non-numeric value, so "2" gives 2 while null or
				// "x" gives 0; the debug level below follows the same rule.
				reportHomeType = Integer.parseInt(s);
			} catch(Exception ex) {
				reportHomeType = 0;
			}

			s = properties.getProperty("REPORT_DEBUG_LEVEL");
			try {
				debugLevel = Integer.parseInt(s);
			} catch(Exception ex) {
				debugLevel = 0;
			}

			reportHome = properties.getProperty("REPORT_HOME");
			projectName = properties.getProperty("REPORTPROJECT_NAME");
			dbConnClassName = properties.getProperty("DBCONN_CLASS");
			viewVersion = properties.getProperty("MAX_REPORTVIEWER_VERSION");
			engineExpand = properties.getProperty("REPORTENGINE_EXPAND");
			submitExpand = properties.getProperty("REPORTSUBMIT_EXPAND");
			debugFileName = properties.getProperty("REPORT_DEBUG_LOGFILE");
			sqlEncode = properties.getProperty("REPORT_SQL_ENCODE");
			resultSetEncode = properties.getProperty("REPORT_RESULTSET_ENCODE");
			tools = properties.getProperty("REPORT_TOOLS");
			
			String multiProjects = properties.getProperty("MULTI_PROJECTS");
			// Boolean.valueOf is true only for "true" in any case, so a missing key, "False" or
			// "yes" all give false.
			if ((multiProjects == null) || (multiProjects.length() == 0)) {
				multiProjects = "False";
			}
			maxReportsMultiProjects = Boolean.valueOf(multiProjects).booleanValue();
		}

		// loadConfig discards this return value; callers read reportHome through its getter.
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
		return viewVersion;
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
		return debugFileName;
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
	public String getTools() {
		// A missing REPORT_TOOLS is stored as an empty string, so this getter never returns null
		// until the next load overwrites it.
		if (tools == null) {
			tools = "";
		}
		return tools;
	}
}
