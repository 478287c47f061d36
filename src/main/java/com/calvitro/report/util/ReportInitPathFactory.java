package com.calvitro.report.util;

import com.calvitro.maxreport.project.ReportConfig;

/**
 * The settings of sys_report.properties, as the report server reads them.
 */
public class ReportInitPathFactory {
	public static String defaultProjectName = null;
	public static String defaultProjectPath = null;
	public static int defaultProjectPathType = 0;
	public static String dbConnFactoryClass = null;
	public static String engineExpandClass = null;
	public static String accessorialClassName = null;
	public static String viewerVersion = null;
	public static int logLevel = 0;
	public static String logFilePath = null;
	public static String engineHost = null;
	public static int defaultQueryTimeout = 0;
	// result set values are converted from sourceCharset to sourceEncode
	public static String sourceCharset = null;
	public static String sourceEncode = null;
	// SQL text is converted from outputCharset to outputEncode
	public static String outputCharset = null;
	public static String outputEncode = null;
	public static String encoding = null;
	public static String xmlEncoding = null;
	public static String outCharset = null;
	public static boolean reportPathAvailable = false;
	public static boolean configFileUsable = false;

	public static void initPaths() {
		ReportInitPathFace config = ReportConfig.getInstance();
		defaultProjectName = config.getSysReportProjectName();
		defaultProjectPath = config.getReportHome();
		defaultProjectPathType = config.getReportHomeType();
		dbConnFactoryClass = config.GetDbConnectionClassName();
		engineExpandClass = config.getSysReportEngineExpand();
		accessorialClassName = config.getSysReportSubmitExpand();
		viewerVersion = config.getSysReportViewVer();
		logLevel = config.getReportDebugLevel();
		logFilePath = config.getReportDebugFileName();
		engineHost = config.getReportTools();
		defaultQueryTimeout = config.getReportQueryTimeOut();
		String[] pair = splitEncode(config.getReportResultSetEncode());
		sourceCharset = pair[0];
		sourceEncode = pair[1];
		pair = splitEncode(config.getReportSqlEncode());
		outputCharset = pair[0];
		outputEncode = pair[1];
		encoding = config.getReportServerEncode();
		xmlEncoding = encoding;
		outCharset = encoding;
		reportPathAvailable = ReportConfig.pathPrefix != null;
		configFileUsable = reportPathAvailable;
	}

	// "FROM,TO": a value without a comma converts nothing
	private static String[] splitEncode(String value) {
		String[] pair = new String[2];
		if (value == null || value.indexOf(',') < 0)
			return pair;
		pair[0] = value.substring(0, value.indexOf(',')).trim();
		pair[1] = value.substring(value.indexOf(',') + 1).trim();
		return pair;
	}
}
