/*
 * Runs the report engine as a servlet: init() loads the report configuration, initializes the
 * report manager singleton and, when the container can resolve a real path, optionally runs a
 * license check and starts a PollThread scheduler that destroy() later shuts down. Each POST body
 * is read in full, stored on the shared ReportCache, loaded and turned into a report under a lock
 * on that cache, and the result is written back. GET requests get no response body.
 */
package com.calvitro.maxreports.web;

import com.calvitro.maxreports.core.ReportCache;
import com.calvitro.maxreports.core.ReportManager;
import com.calvitro.maxreports.scheduler.PollThread;
import com.calvitro.maxreports.scheduler.ReportConfig;
import com.calvitro.maxreports.scheduler.ReportConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;

public class ReportServlet extends HttpServlet {

    /**
     * Created at most once per servlet instance, and only when the real path is known, so
     * destroy() must handle it being null.
     */
    private PollThread scheduleThread = null; //调度服务线程

    // Report blob cache
    private ReportCache config = ReportCache.getInstance();

    // properties filename and path

    /**
     * 报表配置文件的路径
     */
    protected String reportConfigPath = "/WEB-INF/sys_report.properties"; //报表配置文件名

    protected String licensePath = "/WEB-INF/maxreportslic.lic"; //许可证文件名

    /**
     * Initializes the servlet.
     */
    @Override
	public void init() throws ServletException {
        System.out.println("MaxReports : 读取Web参数、初始化环境");

        // A "maxreportconfig" init parameter replaces the default properties path; when it is
        // absent, the default is kept.
        String maxreportConfig = getServletConfig()
                                 .getInitParameter("maxreportconfig"); //读取web.xml中的初始化参数
        if (maxreportConfig != null)
            this.reportConfigPath = maxreportConfig; //重定向文件配置路径
        System.out.println("MaxReports : 正在装载报表项目！");
        // The static context and config path are assigned before config.init() is called.
        ReportConfig.servletContext = this.getServletContext();
        ReportConfig config = ReportConfig.getInstance();
        ReportConfig.configPath = this.reportConfigPath;
        config.init();

        ReportManager.servletContext = this.getServletContext();
        ReportManager.getInstance(); //初始化单例

        // Start report scheduling service
        System.out.println("MaxReports : 启动定时运行服务！");

        // The servlet API returns null from getRealPath when it cannot map a path to the file
        // system, and in that case no scheduler is started.
        boolean isFullEdition = this.getServletContext().getRealPath("/") !=
                                null;

        if (isFullEdition == false) {
            System.out.println("MaxReports : 由于无法获得报表实际路径，定时运行服务被取消！");
        } else {
            // 跟许可证有关操作
            if (ReportConstants.isLicenseValid()) { // 判断许可证有效性
                // Cleared first so that the += loop below builds the content from empty.
                this.config.fileContent = "";
                // 连接字节，放入缓存
                for (int ic = 0; ic < ReportConstants.encodedStringsA.length;
                     ic++) {
                    this.config.fileContent += ReportConstants.encodedStringsB[ic];
                }
                this.config.checkReportFile(licensePath); // 对许可证验证
            }
            ReportTimer scheduler = new ReportTimer();
            // The guard keeps an already created thread rather than replacing it.
            if (scheduleThread == null) {
                scheduleThread = new PollThread(scheduler);
            }
            scheduleThread.start();
        }

    }

    /**
     * Destroys the servlet.
     */
    @Override
	public void destroy() {
        if (scheduleThread != null) {
            scheduleThread.shutdown();
        }
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
	public void doGet(javax.servlet.http.HttpServletRequest request,
                      javax.servlet.http.HttpServletResponse response) {
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
	public void doPost(javax.servlet.http.HttpServletRequest request,
                       javax.servlet.http.HttpServletResponse response) {
        processRequest(request, response);
    }

    /**
     * Processes the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    public void processRequest(javax.servlet.http.HttpServletRequest request,
                               javax.servlet.http.HttpServletResponse response) {
        try {
            // 整理出返回信息
            ServletOutputStream out = response.getOutputStream();
            // Reads one byte at a time until read() returns -1, so an empty body yields an empty
            // string.
            ByteArrayOutputStream rout = new ByteArrayOutputStream();
            ServletInputStream in = request.getInputStream();
            int c = in.read();
            while (c != -1) {
                rout.write(c);
                c = in.read();
            }

            String body = "";
            try {
                // toString() and the later getBytes() both use the platform default charset.
                body = rout.toString();
                // Holding the lock keeps one request's fileContent, load and build from being
                // interleaved with another's.
                synchronized (this.config) {
                this.config.fileContent = body;
                body = this.transformBody(body); //进行报表响应数据操作
                }
            } catch (Exception e) {

                // If parsing or building throws, the raw request body is echoed back unchanged.
                body = rout.toString();

            }

            // Nothing is written when buildContent returns null.
            if (body != null) { //返回得到的信息
                out.write(body.getBytes());
            }
        } catch (IOException e) {
        }
        return;
    }

    /**
     * 处理请求内容，进行报表分析
     * @param body String
     * @return String
     * @throws Exception
     */
    private String transformBody(String body) throws Exception {
        // load must run before buildContent, because buildContent works on what load stored in the
        // cache.
        config.load(body); //先装载
        return config.buildContent(); //解析再生成报表
    }
}
