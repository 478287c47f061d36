/*
 * Reads a startup properties file, takes from it the report config directory, two config file
 * names and three license server settings, and checks that both config files exist under that
 * directory. It then initializes ReportConfig, the report paths and ReportProjectManager in a
 * fixed order. Errors reading the startup file only print a message, but a missing config file
 * throws. startReportAppService wraps an AutorunReportStarter in a HeartbeatThread and starts it.
 */
package com.calvitro.engine;

import com.calvitro.maxreport.project.ReportConfig;
import com.calvitro.maxreport.project.LicenseChecker;
import com.calvitro.maxreport.project.HeartbeatThread;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class MaxReportsStarter{
	/**
	 * Public and static, so callers can point it at another file before loading; if it is null or
	 * empty, the default name at the next lines is used instead.
	 */
	public static String MaxReports_AppConfigFile = "sys_report_app.properties";
	/**
	 * Kept across calls, so only the first call to startReportAppService creates the thread.
	 */
	private HeartbeatThread autorunService = null;
	public void loadMaxReportsAppConfig() throws Exception{
		/**
		 * Load max report application profile.
		 */
		InputStream input = null;
		Properties prop = new Properties();
		String fileName = "sys_report_app.properties";
		if(MaxReports_AppConfigFile!=null && MaxReports_AppConfigFile.length()>0)
			fileName = MaxReports_AppConfigFile;
		// A missing or unreadable file prints an error and returns without throwing, so no later
		// setting in this method is applied.
		try{
			input = new FileInputStream(fileName);
			// Load properties file.
			prop.load(input);
		}catch(Exception e){
			System.err.println("Read sys_report_app.properties path error,please check it!");
			return;
		}finally{
			// Errors from close are ignored so they cannot replace a successful load.
			try{
				if(input != null)
					input.close();
			}catch(Exception ex2){}
		}
		if(prop == null){
			return;
		}
		String maxReportFileName = "sys_report.properties";
		String maxReportProjects = "maxreportprojects.xml";
		String maxPathPrefix = "";
		String temp = prop.getProperty("maxreportconfpath");
		if(temp != null)
			maxPathPrefix = temp;
		// Adds a trailing separator, so "conf" becomes "conf/" on Unix and joins to
		// "conf/sys_report.properties"; an empty prefix leaves names relative to the working
		// directory.
		if(maxPathPrefix != null && maxPathPrefix.length() > 0){
			if(!maxPathPrefix.endsWith(File.separator))
				maxPathPrefix = maxPathPrefix + File.separator;
		}
		temp = prop.getProperty("maxreportconfig");
		if(temp != null)
			maxReportFileName = temp;
		temp = prop.getProperty("maxprojectsconfig");
		if(temp != null)
			maxReportProjects = temp;
		// Each LicenseChecker value is overwritten only when its key is present; otherwise the
		// earlier value stays.
		temp = prop.getProperty("reportserverip");
		if(temp != null)
			LicenseChecker.serverHost = temp;
		temp = prop.getProperty("reportserverport");
		if(temp != null)
			LicenseChecker.serverPort = temp;
		temp = prop.getProperty("reportservercontext");
		if(temp != null)
			LicenseChecker.appName = temp;
		/**
		 * Test whether the configuration file exists.
		 */
		java.io.File fileCheck = new java.io.File(maxPathPrefix+maxReportFileName);
		// These checks run after the LicenseChecker values are set, so a thrown exception still
		// leaves those values changed.
		if(!fileCheck.exists())
			throw new Exception("file "+maxReportFileName+" can not exists!");
		fileCheck = new java.io.File(maxPathPrefix+maxReportProjects);
		if(!fileCheck.exists())
			throw new Exception("file "+maxReportProjects+" can not exists!");
		/**
		 * Load multi projects information.
		 */
		String projectConfigDir = maxPathPrefix;
		// The prefix was already given a trailing separator above, so this only repeats that
		// check.
		if(projectConfigDir != null && projectConfigDir.length() > 0){
			if(!projectConfigDir.endsWith(File.separator)){
				projectConfigDir = projectConfigDir + File.separator;
			}
		}
		/**
		 * Load multi-projects
		 */
		System.out.println("MaxReports : Loading report project!");
		// Both static values are assigned before init() is called on the instance.
		com.calvitro.maxreport.project.ReportConfig.pathPrefix = projectConfigDir;
		com.calvitro.maxreport.project.ReportConfig rptConfig = com.calvitro.maxreport.project.ReportConfig.getInstance(); 
		com.calvitro.maxreport.project.ReportConfig.configFileName = maxReportFileName;
		rptConfig.init();
		
		ReportInitPathFactory.initPaths();

		// useConfigFile comes from rptConfig after its init(), so this block must follow that
		// call.
		com.calvitro.maxdesigner.command.ReportProjectManager.configDir = projectConfigDir;
		com.calvitro.maxdesigner.command.ReportProjectManager.defaultConfigPath = maxReportProjects; 
		com.calvitro.maxdesigner.command.ReportProjectManager.useConfigFile = rptConfig.isMaxReportsMultiProjects(); 
		com.calvitro.maxdesigner.command.ReportProjectManager.getInstance();
	}
	public void startReportAppService(){
		System.out.println("MaxReports : Starting autorun service.");
		// A new launcher is built on every call, but once autorunService exists it is not passed
		// to any thread.
		AutorunReportStarter launcher = new AutorunReportStarter();
		if(autorunService == null){
			autorunService = new HeartbeatThread(launcher);
		}
		autorunService.start();
	}
	
	
}
