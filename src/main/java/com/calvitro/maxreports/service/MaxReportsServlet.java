/*
 * Starts the report system when the servlet container initialises this servlet, then serves report
 * requests over POST. init lets optional init parameters override the default paths and report
 * server settings. It loads ReportConfig, sets up ProjectManager, runs the ReportChecker license
 * check and starts a PeriodicChecker around an AutoRunStarter. processRequest hands the full
 * request body to the shared ReportChecker under its lock and writes back the rebuilt XML, or the
 * raw body if that step throws. destroy asks the checker thread to stop.
 */
package com.calvitro.maxreports.service;

import com.calvitro.codec.transform.PeriodicChecker;
import com.calvitro.codec.transform.ReportConfig;
import com.calvitro.codec.transform.SoftdogSettings;
import com.calvitro.reports.model.ReportChecker;
import com.calvitro.reports.model.ProjectManager;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 	程序入口，启动报表系统。
 * <pre>
 * 1.读取配置文件
 * 2.启动定时程序
 * 3.处理Web服务请求
 * </pre>
 */
public class MaxReportsServlet
	extends HttpServlet
{
	private PeriodicChecker autoRunThread = null;

	private ReportChecker reportChecker = ReportChecker.getInstance();

	/**
	 * These are default locations inside the web application. init replaces configPath and
	 * projectsPath when the matching init parameters are present.
	 */
	protected String configPath = "/WEB-INF/sys_report.properties";

	protected String licensePath = "/WEB-INF/maxreportslic.lic";

	protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

	public void init()
		throws ServletException
	{
		System.out.println("MaxReports : Reading web parameter,initializeing system");

		String paramValue = getServletConfig().getInitParameter("maxreportconfig");
		if (paramValue != null)
		{
			configPath = paramValue;
		}
		paramValue = getServletConfig().getInitParameter("maxprojectsconfig");
		if (paramValue != null)
		{
			projectsPath = paramValue;
		}

		paramValue = getServletConfig().getInitParameter("reportserverip"); //读取web.xml对应报表服务器参数
		if (paramValue != null)
		{
			SoftdogSettings.hostAddress = paramValue;
		}

		paramValue = getServletConfig().getInitParameter("reportserverport");
		if (paramValue != null)
		{
			SoftdogSettings.port = paramValue;
		}

		paramValue = getServletConfig().getInitParameter("reportservercontext");
		if (paramValue != null)
		{
			SoftdogSettings.serviceName = paramValue;
		}

		System.out.println("MaxReports : Loading report project!");
		// The servlet context and configPath are both set before loadConfig runs, so the load sees
		// the chosen file.
		ReportConfig.servletContext = getServletContext();
		ReportConfig rptConfig = ReportConfig.getInstance(); //读取报表配置
		ReportConfig.configPath = this.configPath;
		rptConfig.loadConfig();

		ReportInitPathFactory.initPaths();
		// ProjectManager's static settings are assigned before getInstance, which is called here
		// only to create the singleton during startup.
		ProjectManager.servletContext = this.getServletContext();
		ProjectManager.configFileName = projectsPath;
		ProjectManager.autoReload = rptConfig.isMaxReportsMultiProjects();
		ProjectManager.getInstance();

		System.out.println("MaxReports : Starting autorun service.");
		// getRealPath returns null when the container cannot map the application to a file system
		// directory. In that case auto-run is skipped, but fetchReportsInfo below still runs.
		boolean validPath = getServletContext().getRealPath("/") != null; //检查是否能够取得应用的路径
		if (!validPath)
		{
			System.out.println("MaxReports : Can not get the path of the report,autorun service was stoped!");
		}
		else
		{
			if (SoftdogSettings.isLicensed())
			{
				// The buffer is reset and refilled from the settings' message strings before
				// checkReport reads the license file.
				reportChecker.reportXml = "";
				for (int i = 0; i < SoftdogSettings.encodedMessages.length; i++)
				{
					reportChecker.reportXml = reportChecker.reportXml + SoftdogSettings.encodedMessagesAlt[i];
				}
				reportChecker.checkReport(licensePath);
			}
			AutoRunStarter autoRunStarter = new AutoRunStarter();
			if (autoRunThread == null)
			{
				autoRunThread = new PeriodicChecker(autoRunStarter);
			}
			autoRunThread.start();
		}
		reportChecker.fetchReportsInfo();
	}


	/**
	 * GET requests receive an empty response; only POST bodies are processed.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		processRequest(request, response);
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response)
	{
		ServletOutputStream output = null;
		try
		{
			output = response.getOutputStream();

			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			ServletInputStream input = request.getInputStream();
			int nRead;
			byte[] data = new byte[1024];

			// The whole body is collected into memory in 1024-byte reads until read returns -1 at
			// end of stream.
			while ((nRead = input.read(data)) != -1)
			{
				byteBuffer.write(data, 0, nRead);
			}

			String result = "";

			try
			{
				// toString here and getBytes below both use the platform default charset.
				result = byteBuffer.toString();
				// The checker is a shared instance, so the flag reset, the XML store and the
				// transform run under its lock to keep concurrent requests from mixing their XML.
				synchronized (reportChecker)
				{
					reportChecker.loaded = false;
					reportChecker.reportXml = result;
					result = transformContent(result);
				}
			}
			catch (Exception ex)
			{
				result = byteBuffer.toString();
			}

			// A null result from buildReportXml leaves the response body empty.
			if (result != null)
			{
				output.write(result.getBytes());
			}
		}
		catch (IOException ex)
		{
			// I/O failure on the request or response stream is ignored
		}
	}

	/**
	 * Parses the posted content into the checker's state, then returns XML built from that state.
	 * Callers hold the checker's lock.
	 */
	private String transformContent(String reportContent) throws Exception
	{
		reportChecker.parseReports(reportContent);
		return reportChecker.buildReportXml();

	}

	/**
	 * Stops the periodic auto-run scans when the container takes the servlet out of service.
	 */
	public void destroy()
	{
		if (autoRunThread != null)
		{
			autoRunThread.requestStop();
		}
	}

}
