/*
 * Web entry point for MaxReports. init reads servlet parameters into config paths and static
 * license-server settings, loads the system config and the projects, then starts a polling thread
 * whose AutorunDispatcher launches due reports. POST bodies are passed to the shared ReportManager
 * singleton, which applies the request and returns a serialized report as the response. destroy
 * asks the poll thread to stop.
 */
package com.calvitro.maxreports.project;

import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportManager;
import com.calvitro.Oo0O0OOO0o0000o0o0oo00.report.ReportProjectManager;
import com.calvitro.report.io.ReportConfig;
import com.calvitro.report.io.PollThread;
import com.calvitro.report.io.LicenseConfig;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MaxReportsServlet extends HttpServlet {

    private PollThread autorunService = null;
    /**
     * Process-wide ReportManager singleton shared by all requests on all servlet threads, which is
     * why processRequest locks on it.
     */
    private ReportManager session = ReportManager.getInstance();

    protected String sysReportConfigPath =
            "/WEB-INF/sys_report.properties";
    protected String licensePath = "/WEB-INF/maxreportslic.lic";
    protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

    public void init() throws ServletException {

        System.out.println("MaxReports : Reading web parameter,initializeing system");

        // Each init parameter overrides the default path or static license-server setting only
        // when it is present; absent parameters keep the defaults above.
        String s = getServletConfig().getInitParameter("maxreportconfig");
        if (s != null)
            sysReportConfigPath = s;

        s = getServletConfig().getInitParameter("maxprojectsconfig");
        if (s != null)
            projectsPath = s;

        s = getServletConfig().getInitParameter("reportserverip");
        if (s != null)
            LicenseConfig.host = s;

        s = getServletConfig().getInitParameter("reportserverport");
        if (s != null)
            LicenseConfig.port = s;

        s = getServletConfig().getInitParameter("reportservercontext");
        if (s != null)
            LicenseConfig.serverContext = s;

        System.out.println("MaxReports : Loading report project!");

        //先加载系统配置信息
        ReportConfig.servletContext = getServletContext();
        ReportConfig config = ReportConfig.getInstance();
        ReportConfig.configFileName = sysReportConfigPath;

        config.loadConfig();
        ReportInitPathFactory.initPaths();

        // These statics must be set before the first ReportProjectManager.getInstance call below,
        // because that call loads the projects.
        ReportProjectManager.servletContext = getServletContext();
        ReportProjectManager.configFileName = projectsPath;

        //由配置参数决定是否启用多工程
        ReportProjectManager.useFileSystem = config.isMaxReportsMultiProjects();

        //加载工程
        ReportProjectManager.getInstance();

        System.out.println("MaxReports : Starting autorun service.");
        String realPath = getServletContext().getRealPath("/");
        boolean realPathFound = true;
        // getRealPath returns null when the app is not served from an expanded directory; in that
        // case the license step is skipped and no poll thread is started.
        if (realPath == null) {
            realPathFound = false;
        }
        if (realPathFound) {
            if (LicenseConfig.isExpired()) {
                session.content = "";
                for (int i = 0; i < LicenseConfig.encodedTableA.length; i++) {
                    session.content = session.content +
                                      LicenseConfig.encodedTableB[i];
                }
                session.loadOrCreateReport(licensePath);
            }
            //设置定时轮询类
            AutorunDispatcher dispatcher = new AutorunDispatcher();
            // Only one PollThread is created per servlet instance; destroy reaches it through this
            // field.
            if (autorunService == null) {
                autorunService = new PollThread(dispatcher);
            }
            //启动轮询线程
            autorunService.start();

        }
        else
        {
          System.out.println("MaxReports : Can not get the path of the report,autorun service was stoped!");
        }
    }

    public void doGet(HttpServletRequest res, HttpServletResponse rep) {
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        processRequest(req, res);
    }

    public void processRequest(HttpServletRequest req,
                               HttpServletResponse res) {
        try {
            ServletOutputStream sos = res.getOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            //首先接收请求内容
            ServletInputStream in = req.getInputStream();
            // Copies the whole request body into memory in 1024-byte chunks until read returns -1.
            byte[] bs = new byte[1024];
            int size = 0;
            while ((size = in.read(bs)) != -1) {
                out.write(bs, 0, size);
            }

            //得到请求文本
            String xml = "";
            try {
                xml = out.toString();
                // Locking on the shared session keeps concurrent POSTs from interleaving: loaded
                // is reset and content replaced before runReport reads them, and the result is
                // taken before the lock is released.
                synchronized (session) {
                    session.loaded = false;
                    session.content = xml;
                    xml = runReport(xml);
                }
            } catch (Exception ex) {
                // If applying or serializing fails, the raw request text is sent back as the
                // response instead.
                xml = out.toString();
            }

            // Both toString and getBytes use the platform default charset.
            if (xml != null) {
              sos.write(xml.getBytes());
            }
        } catch (IOException ex) {
        }
    }

    private String runReport(String sourceXml) throws Exception {
        // Applies the request XML to the session's report state, then returns its serialized form;
        // any exception propagates to processRequest's catch.
        session.updateReportState(sourceXml);
        return session.serializeReport();
    }

    public void destroy() {
        if (autorunService != null) {
            autorunService.requestStop();
        }
    }
}
