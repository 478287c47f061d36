/*
 * Sets up the report system when the servlet starts, then answers POST requests. init reads
 * optional init parameters and the web app's real path into static settings on ReportConfig,
 * LicenseConfig and ReportProjectManager, then loads them in order. If autorun is enabled, it
 * optionally verifies the license through the shared SoftdogReportChecker and starts a
 * ReportWatchdog around an AutoRunStarter. Each POST body passes through that same checker, whose
 * result is written back; destroy asks the watchdog to stop.
 */
package com.calvitro.report.command2;

import com.calvitro.codec.util.LicenseConfig;
import com.calvitro.codec.util.ReportConfig;
import com.calvitro.codec.util.ReportWatchdog;
import com.calvitro.designer.command2.ReportProjectManager;
import com.calvitro.designer.command2.SoftdogReportChecker;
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

public class ReportServlet2 extends HttpServlet {

    /**
     * Created lazily in init and stopped in destroy; it stays null when autorun is disabled or the
     * real path is unavailable.
     */
    private ReportWatchdog autorunService = null;

    /**
     * Shared singleton whose fields are written both during init and on every request, so
     * processRequest locks on it.
     */
    private SoftdogReportChecker reportChecker = SoftdogReportChecker.getInstance();

    /**
     * Context-relative defaults that init parameters may replace; licensePath has no such
     * parameter.
     */
    protected String sysReportConfigPath = "/WEB-INF/sys_report.properties";

    protected String licensePath;

    protected String projectsConfigPath;

    public ReportServlet2() {
        licensePath = "/WEB-INF/maxreportslic.lic";
        projectsConfigPath = "/WEB-INF/maxreportprojects.xml";
    }

    public void init() throws ServletException {
        System.out.println("MaxReports : Reading web parameter,initializeing system");
        // Each parameter below overrides its default only when present; an empty value is still
        // non-null and therefore overrides.
        String param = getServletConfig().getInitParameter("maxreportconfig");

        if (param != null) {
            sysReportConfigPath = param;
        }

        param = getServletConfig().getInitParameter("maxprojectsconfig");

        if (param != null) {
            projectsConfigPath = param;
        }

        param = getServletConfig().getInitParameter("reportserverip");

        if (param != null) {
            LicenseConfig.serverHost = param;
        }

        param = getServletConfig().getInitParameter("reportserverport");

        if (param != null) {
            LicenseConfig.serverPort = param;
        }

        param = getServletConfig().getInitParameter("reportservercontext");

        if (param != null) {
            LicenseConfig.serverAlias = param;
        }

        // getRealPath returns null when the container cannot map the path to a directory, for
        // example when serving from an unexpanded archive.
        String rootPath = getServletContext().getRealPath("/");

        // Ensures a trailing separator, for example "/opt/app" becomes "/opt/app/"; null or empty
        // paths are left as they are.
        if ((rootPath != null) && (rootPath.length() > 0) &&
            !rootPath.endsWith(File.separator)) {
            rootPath = new StringBuffer().append(rootPath).append(File.separator).
                       toString();
        }

        String autorun = getServletConfig().getInitParameter("autorunservice");
        boolean startRunService = true;

        // Only "false" in any letter case disables the service, so a value like "no" still starts
        // it.
        if ((autorun != null) && (autorun.length() > 0)) {
            startRunService = !autorun.equalsIgnoreCase("False");
        }

        System.out.println("MaxReports : Loading report project!");

        // The static prefix and fileName are assigned before loadConfig, and the
        // ReportProjectManager fields before its getInstance, so both read the values configured
        // here.
        ReportConfig.pathPrefix = rootPath;

        ReportConfig rc = ReportConfig.getInstance();
        ReportConfig.fileName = sysReportConfigPath;

        rc.loadConfig();

        ReportInitPathFactory.initPaths();

        // 读取多项目路径
        ReportProjectManager.configPrefix = rootPath;
        ReportProjectManager.configPath = projectsConfigPath;
        ReportProjectManager.maxReportsMultiProjects = rc.isMaxReportsMultiProjects();

        ReportProjectManager.getInstance();

        // 启动报表自动执行服务
        if (startRunService) {
            System.out.println("MaxReports : Starting autorun service.");

            // This is false only when getRealPath returned null; an empty path still counts.
            boolean isPath = (rootPath != null);

            if (!isPath) {
                System.out.println("MaxReports : Can not get the path of the report,autorun service was stoped!");
            } else {
                // 如果提供了正确的软件狗license,则缺省检测该license是否正确

                if (LicenseConfig.isRegistered()) {
                    // Cleared so the concatenation loop below builds the value from empty.
                    reportChecker.reportData = "";

                    // 从本地配置LicenseConfig中读取软件狗license内容
                    for (int i = 0; i < LicenseConfig.encodedChunksA.length;
                         i++) {
                        reportChecker.reportData = new StringBuffer().
                                append(reportChecker.
                                       reportData).append(LicenseConfig.
                                encodedChunksB[i])
                                .toString();
                    }

                    // Runs only when LicenseConfig reports a registration.
                    reportChecker.verifyReport(licensePath);
                }

                com.calvitro.report.command2.AutoRunStarter rss = new com.calvitro.report.
                        command2.
                        AutoRunStarter();

                if (autorunService == null) {
                    autorunService = new ReportWatchdog(rss);
                }

                autorunService.start();
            }

        }

        // Runs whether or not autorun was started.
        ReportCommandClient reportClient = new ReportCommandClient();
        reportClient.initialize();

    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {

    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    public void processRequest(HttpServletRequest request,
                               HttpServletResponse response) {
        try {
            ServletOutputStream out = response.getOutputStream();
            ByteArrayOutputStream outbyte = new ByteArrayOutputStream();
            ServletInputStream in = request.getInputStream();
            // Buffers the whole request body in memory, reading 1 KB at a time.
            byte[] data = new byte[1024];
            int readNum = -1;
            while ((readNum = in.read(data)) != -1) {
                outbyte.write(data, 0, readNum);
            }

            String requestData = "";
            try {
                // Both this conversion and getBytes below use the platform default charset.
                requestData = outbyte.toString();
                // Holding the lock makes the flag reset, the data assignment and the processing
                // one unit, so concurrent requests cannot interleave their state on the shared
                // checker.
                synchronized (reportChecker) {
                reportChecker.reportsLoaded = false;

                reportChecker.reportData = requestData;
                requestData = processPayload(requestData);
                }
            } catch (Exception e) {
                // On any processing failure, the response echoes the raw request body.
                requestData = outbyte.toString();
            }

            // A null result from serializeReports leaves the response body empty.
            if (requestData != null) {
                out.write(requestData.getBytes());
            }
        } catch (IOException e) {
        }
    }

    /**
     * Loads the payload into the checker, then returns its serialized form; callers must hold the
     * checker's lock.
     */
    private String processPayload(String payload) throws Exception {
        reportChecker.loadMaxReports(payload);

        return reportChecker.serializeReports();
    }

    public void destroy() {
        // 停止自动执行报表服务
        if (autorunService != null) {
            // Only requests a stop; the method returns without waiting for the service to finish.
            autorunService.requestStop();
        }
    }
}
