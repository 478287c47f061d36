/*
 * Holds report settings read from a properties resource found through a shared servlet context.
 * Callers set the static servletContext and configPath, obtain the single instance through
 * getInstance, and call init to load the values. The getters then return whatever the last load
 * stored, or null and zero before any load. Every setting is kept as a string except the two
 * integer settings, which fall back to zero when they are missing or not numeric.
 */
package com.calvitro.maxreports.scheduler;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;

/**
 * 报表的参数设置，及环境变量设置类
 */

public class ReportConfig implements ReportInitPathFace {
	/**
	 * Must be set before init, otherwise the resource lookup fails inside loadProperties and only
	 * an error message is printed.
	 */
	public static javax.servlet.ServletContext servletContext = null;
	public static String configPath = null;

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

	/**
	 * the singleton of <code>ReportConfig</code>
	 */
	private static ReportConfig instance;

	private boolean initialized = false;

	/**
	 * Synchronized so that concurrent first calls create one instance and run the encoding
	 * initialization once.
	 */
	public static synchronized ReportConfig getInstance() {
		if (instance == null) {
			instance = new ReportConfig();

			SysReportEncodeUtil.initialize();
		}
		return instance;
	}

	/**
	 * Can be called again to reload, and each call overwrites every field with the newly read
	 * values.
	 */
	public void init() {

		// load the report settings from the servlet context resource
		loadProperties();
	}

	/**
	 * A failed open or read is reported and swallowed, so the fields are still assigned from an
	 * empty Properties object and the string settings become null.
	 */
	private String loadProperties() {
		InputStream reportPathConfig = null;
		java.util.Properties p = new java.util.Properties();
		try {
			// open the configured properties resource
			reportPathConfig = servletContext.getResourceAsStream(configPath);

			// A missing resource yields a null stream, so load throws and the catch below reports
			// it.
			p.load(reportPathConfig);
		} catch (Exception e) {
			System.err.println("读取报表路径错误，请检查报表路径！");
			e.printStackTrace();
		} finally {
			try {
				if (reportPathConfig != null) {
					reportPathConfig.close();
				}
			} catch (Exception ce) {
			}
		}

		if (p != null) {
			// 获得报表目录类型
			String value = p.getProperty("REPORT_HOME_TYPE");
			try {
				// parseInt throws on null or on text such as "abc", which leaves 0; a value of "2"
				// gives 2.
				reportHomeType = Integer.parseInt(value);
			} catch (Exception ignore) {
				reportHomeType = 0;
			}

			// 获得系统的调试开关
			value = p.getProperty("REPORT_DEBUG_LEVEL");

			try {
				debugLevel = Integer.parseInt(value);
			} catch (Exception ignore) {
				debugLevel = 0;
			}

			reportHome = p.getProperty("REPORT_HOME");
			projectName = p.getProperty("REPORTPROJECT_NAME");
			dbConnClassName = p.getProperty("DBCONN_CLASS");
			viewerVersion = p.getProperty("MAX_REPORTVIEWER_VERSION");
			engineExpand = p.getProperty("REPORTENGINE_EXPAND");
			submitExpand = p.getProperty("REPORTSUBMIT_EXPAND");

			debugLogFile = p.getProperty("REPORT_DEBUG_LOGFILE");

			sqlEncode = p.getProperty("REPORT_SQL_ENCODE");
			resultSetEncode = p.getProperty("REPORT_RESULTSET_ENCODE");

		}
		// init ignores this return value.
		return reportHome;
	}

	public int getReportHomeType() {
		return this.reportHomeType;
	}

	public String getReportHome() {
		return this.reportHome;
	}

	public String getSysReportProjectName() {
		return this.projectName;
	}

	/**
	 * 获得数据库类
	 */
	public String GetDbConnectionClassName() {
		return this.dbConnClassName;
	}

	/**
	 * 获得系统的报表查看器的版本号
	 */
	public String getSysReportViewVer() {
		return this.viewerVersion;
	}

	/**
	 * 获得系统的报表引擎扩展
	 */
	public String getSysReportEngineExpand() {
		return this.engineExpand;
	}

	/**
	 * 获得系统的报表的提交扩展
	 */
	public String getSysReportSubmitExpand() {
		return this.submitExpand;
	}

	/**
	 * 获得系统的调试开关
	 */
	public int getReportDebugLevel() {
		return this.debugLevel;
	}

	/**
	 * 获得系统的调试日志文件名
	 */
	public String getReportDebugFileName() {
		return this.debugLogFile;
	}

	/**
	 * 获得 REPORT_SQL_ENCODE 的设置
	 */
	public String getSqlEncode() {
		return this.sqlEncode;
	}

	/**
	 * 获得 REPORT_RESULTSET_ENCODE 的设置
	 */
	public String getResultSetEncode() {
		return resultSetEncode;
	}
}
