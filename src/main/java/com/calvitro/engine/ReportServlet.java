/*
 * Starts the report engine from servlet init parameters and answers POST commands. init replaces
 * the default config paths and LicenseChecker host, port and context with any parameters given. It
 * then resolves the web root, sets the static fields of ReportConfig and ReportProjectManager
 * before initializing them, and may start the heartbeat-driven autorun service. Last, it
 * initializes a ReportCommandClient. Each POST body is read in full and passed, under a lock on
 * the shared ReportManager2 singleton, to load report info and build a result XML. destroy stops
 * the heartbeat thread if one was started.
 */
package com.calvitro.engine;

import com.calvitro.maxreport.project.ReportConfig;
import com.calvitro.maxreport.project.LicenseChecker;
import com.calvitro.maxreport.project.HeartbeatThread;
import com.calvitro.maxdesigner.command.ReportProjectManager;
import com.calvitro.maxdesigner.command.ReportManager2;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet {
	
    // Heartbeat thread object for autorun function    
	private HeartbeatThread autorunThread = null;
	
	// instance of the submit status object
	private ReportManager2 submitState = ReportManager2.getInstance();
	
	// 报表config文件路径
	protected String sysReportConfigPath = "/WEB-INF/sys_report.properties" ;
	
	// 报表授权license文件路径
	protected String licensePath = "/WEB-INF/maxreportslic.lic" ;
	
	// 报表项目config文件路径
	protected String projectsConfigPath = "/WEB-INF/maxreportprojects.xml" ;
	
	/**
	 * Initialize the servlet
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		
		System.out.println("MaxReports : Reading web parameter,initializeing system");
		// A parameter replaces its default only when it is present. An empty value still replaces
		// it, because only null is checked.
		String strTemp = getServletConfig().getInitParameter("maxreportconfig") ;
		
		if ( strTemp != null )
			sysReportConfigPath = strTemp ;		
		
		strTemp = getServletConfig().getInitParameter("maxprojectsconfig") ;
		
		if ( strTemp != null )
			projectsConfigPath = strTemp ;
		
		
		//取报表服务器的IP
		strTemp = getServletConfig().getInitParameter("reportserverip") ;
		
		if ( strTemp != null )
			LicenseChecker.serverHost = strTemp ;
		
		//取报表服务器的端口
		strTemp = getServletConfig().getInitParameter("reportserverport") ;
		
		if ( strTemp != null )
			LicenseChecker.serverPort = strTemp ;
		
		//取报表服务器的上下文名称
		strTemp = getServletConfig().getInitParameter("reportservercontext") ;
		
		if ( strTemp != null )
			LicenseChecker.appName = strTemp ;

		
		// getRealPath can return null when the web root has no file-system path. A trailing
		// separator is added so that later path joins work, for example "/opt/app" becomes
		// "/opt/app/".
		String rootPath = getServletContext().getRealPath("/");
		if(rootPath != null && rootPath.length() > 0)
		{
			if(!rootPath.endsWith(File.separator))
			{
				rootPath = rootPath + File.separator;
			}
			
		}
		
		boolean autoRun = true;		
		
		strTemp = getServletConfig().getInitParameter("autorunservice") ;
		
		if ( strTemp != null && strTemp.length() > 0 ){
			 // Autorun stays on unless the value is "false" in any letter case. Any other
			 // non-empty value, such as "no", keeps it on.
			 autoRun = !strTemp.equalsIgnoreCase("False") ; // default is yes
		}
		
		System.out.println("MaxReports : Loading report project!");
		// 从项目配置文件中初始化
		ReportConfig.pathPrefix = rootPath;
		ReportConfig reportConfig = ReportConfig.getInstance();
		ReportConfig.configFileName = sysReportConfigPath;
		reportConfig.init();
		
		ReportInitPathFactory.initPaths();
		
		// These statics must be set before getInstance() first creates the manager. useConfigFile
		// follows the multi-project flag read from the report config.
		ReportProjectManager.configDir = rootPath;
		ReportProjectManager.defaultConfigPath = projectsConfigPath;
		ReportProjectManager.useConfigFile = reportConfig.isMaxReportsMultiProjects();
		// create the project manager instance
		ReportProjectManager.getInstance();
		
		// Start autorun report service if needed
		if(autoRun )
		{			
			System.out.println("MaxReports : Starting autorun service.");
			
			//check whether the report path was gotten
			boolean ok = (rootPath != null);
			// If report path was not deterimined, then
			// print a message
			if (!ok){
				System.out.println("MaxReports : " +
					"Can not get the path of the report," + 
					"autorun service was stoped!");
			}
			else{
				if (LicenseChecker.isDisabled()){
					submitState.reportClassName = "";
					for(int i = 0; i < LicenseChecker.encodedStringsA.length; i ++)
						submitState.reportClassName = submitState.reportClassName + LicenseChecker.encodedStringsB[i]; 
						 
					submitState.refreshReportFile(licensePath);
				}
				// Start autorun thread
			    AutorunReportStarter callback = new AutorunReportStarter();
				// The heartbeat thread calls AutorunReportStarter.onHeartbeat, which starts a
				// thread for each report that is due.
				if(autorunThread == null) autorunThread = new HeartbeatThread(callback);
				autorunThread.start();
			}
		}
		// The command client is initialized whether or not autorun is enabled.
		ReportCommandClient r = new ReportCommandClient();
	    r.initialize();
	}
	
	/**
	 * Process the HTTP Get request
	 */
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
            // GET requests get an empty response.
            return;        
    }
	
	/**
	 * Process the HTTP Post request
	 */
    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        processRequest(req, res);
    }

	/**
	 * Process the HTTP command
	 */
    public void processRequest(HttpServletRequest req,
        HttpServletResponse res) {

        try {
            ServletOutputStream stOut    = res.getOutputStream();
        	ByteArrayOutputStream byOut = new ByteArrayOutputStream();        
        	ServletInputStream stIn = req.getInputStream();
        	int nRead = 0;
        	byte [] byBuffer = new byte[1024];
        	// The whole request body is read into memory in chunks of up to 1024 bytes until the
        	// stream ends.
        	while ((nRead = stIn.read(byBuffer)) != -1)
        		byOut.write(byBuffer, 0, nRead);
            
            String cmdResult = "";
        	try{
        		cmdResult = byOut.toString();
        		// submitState is one singleton shared by all requests. Setting reportClassName,
        		// loading report info and building the XML must not interleave across concurrent
        		// requests.
        		synchronized (submitState) {
        		// set the command result
        		submitState.commandSucceeded = false;
        		// set report class name        		        		
        		submitState.reportClassName = cmdResult;
        		
        		// build command xml
        		cmdResult = runSubmitCommand(cmdResult);
        		}
        	}
        	catch(Exception ce)
        	{
        		// On any exception, the response echoes the raw request body back.
        		cmdResult = byOut.toString();
        	}
            // IOExceptions are swallowed, so the client may get an empty or partial response.
            if (cmdResult != null)
        	    stOut.write(cmdResult.getBytes());
        } catch (IOException e) {

        }
    } // End of processRequest method
    
    /**
     * Build the report result xml    
     */
    private String runSubmitCommand(String reportName) throws Exception {
    
    	submitState.loadReportInfo(reportName);
        return submitState.buildReportXml();
    } // End of runSubmitCommand method    
	
	
	/**
	 * Destory the servlet
	 */
    public void destroy() {
        // The null check is needed because the thread exists only when autorun was enabled and a
        // root path was found.
        if(autorunThread != null)   autorunThread.interruptSafely();        
    }
}
