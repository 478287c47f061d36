/*
 * Boots the report system as a servlet and then answers POST requests through one shared
 * AutoRunService. init lets optional init parameters override default paths and server settings,
 * configures ReportConfig, then ReportInitPathFactory, then ReportProjectManager. It starts a
 * PollingThread unless the context has no real path. Each POST body passes through the
 * AutoRunService under a lock and its output is written back; destroy asks the polling thread to
 * stop.
 */
package com.calvitro.app.report;

import com.calvitro.report.config.ReportConfig;
import com.calvitro.report.config.PollingThread;
import com.calvitro.report.config.SoftdogConfig;
import com.calvitro.app.data.ReportProjectManager;
import com.calvitro.app.data.AutoRunService;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MaxReportsServlet extends HttpServlet
{
    private PollingThread runner;
    private AutoRunService autoRunService;
    protected String reportConfigPath;
    protected String licensePath;
    protected String projectsPath;

    /**
     * Defaults are context-relative paths under WEB-INF, replaced in init when matching init
     * parameters exist.
     */
    public MaxReportsServlet()
    {
        runner = null;
        autoRunService = AutoRunService.getInstance();
        reportConfigPath = "/WEB-INF/sys_report.properties";
        licensePath = "/WEB-INF/maxreportslic.lic";
        projectsPath = "/WEB-INF/maxreportprojects.xml";
    }

    public void init() throws ServletException
    {
        System.out.println("MaxReports : Reading web parameter,initializeing system");
        String param = getServletConfig().getInitParameter("maxreportconfig");
        if(param != null) reportConfigPath = param;
        param = getServletConfig().getInitParameter("maxprojectsconfig");
        if(param != null) projectsPath = param;
        param = getServletConfig().getInitParameter("reportserverip");
        if(param != null) SoftdogConfig.serverHost = param;
        param = getServletConfig().getInitParameter("reportserverport");
        if(param != null) SoftdogConfig.serverPort = param;
        param = getServletConfig().getInitParameter("reportservercontext");
        if(param != null) SoftdogConfig.serviceName = param;

        System.out.println("MaxReports : Loading report project!");

        ReportConfig.servletContext = getServletContext();
        ReportConfig config = ReportConfig.getInstance();
        ReportConfig.configPath = reportConfigPath;
        config.init();
        ReportInitPathFactory.initPaths();

        ReportProjectManager.servletContext = getServletContext();
        ReportProjectManager.configFileName = projectsPath;
        // Reload is on only when the config allows multiple projects; these statics are assigned
        // before getInstance is called here.
        ReportProjectManager.reloadEnabled = config.isMaxReportsMultiProjects();

        // Called only for its effect; the returned instance is discarded.
        ReportProjectManager.getInstance();

        System.out.println("MaxReports : Starting autorun service.");
        // getRealPath returns null when the container cannot map the context to a directory, such
        // as an unexpanded WAR; then no polling thread starts.
        boolean hasRealPath = getServletContext().getRealPath("/") != null;
        if(!hasRealPath)
        {
            System.out.println("MaxReports : Can not get the path of the report,autorun service was stoped!");
        }
        else
        {
            if(SoftdogConfig.isDebugEnabled())
            {
                // commandBuffer is rebuilt by appending encodedMessagesB entries, with the loop
                // bounded by the length of encodedMessagesA.
                autoRunService.commandBuffer = "";
                for(int i = 0; i < SoftdogConfig.encodedMessagesA.length; i++)
                    autoRunService.commandBuffer = new StringBuffer().append(autoRunService.commandBuffer).append(SoftdogConfig.encodedMessagesB[i]).toString();

                autoRunService.loadLicense(licensePath);
            }
            AutorunStarter starter = new AutorunStarter();
            // runner is created only when absent, so it is reused across init calls on one
            // instance.
            if(runner == null)
                runner = new PollingThread(starter);
            runner.start();
        }
        // finish runs whether or not the polling thread started.
        autoRunService.finish();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        processRequest(request, response);
    }

    public void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        String result;
        try
        {
            ServletOutputStream out = response.getOutputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ServletInputStream in = request.getInputStream();
            // Reads the body one byte at a time until -1 marks end of stream.
            for(int i = in.read(); i != -1; i = in.read())
                buffer.write(i);

            String body = "";
            try
            {
                // toString decodes with the platform default charset, and getBytes below encodes
                // with it too.
                body = buffer.toString();
                // All requests share this one AutoRunService, so the lock keeps one request's
                // reset, buffer write and transform from interleaving with another's.
                synchronized(autoRunService)
                {
                    autoRunService.processed = false;
                    autoRunService.commandBuffer = body;
                    body = transform(body);
                }
            }
            catch(Exception e)
            {
                // If transform throws, the raw request body is written back.
                body = buffer.toString();
            }
            result = body;
            // A null output writes nothing.
            if(result != null) out.write(result.getBytes());
        }
        catch(IOException e) { return; }
    }

    private String transform(String input) throws Exception
    {
        autoRunService.setInput(input);
        String output = autoRunService.getOutput();
        return output;
    }

    public void destroy()
    {
        // Only requests a stop; destroy does not wait for the thread to end.
        if(runner != null)
            runner.requestStop();
    }
}
