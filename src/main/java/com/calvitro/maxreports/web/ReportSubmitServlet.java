/*
 * Receives submitted report data over POST and hands it to a background ReportSubmitThread. The
 * whole request body is buffered in memory, wrapped as an input stream for loadSubmitDataImpl, and
 * the thread is started. The servlet then returns without waiting for that thread and writes no
 * response content. GET requests do nothing.
 */
package com.calvitro.maxreports.web;

import com.calvitro.maxreports.core.ReportSubmitThread;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;

/**
 * 报表提交数据页面
 */
public class ReportSubmitServlet extends HttpServlet
{
    public ReportSubmitServlet()
    {
    }

    /**
     * Initializes the servlet.
     */
    @Override
	public void init() throws ServletException
    {
        // Builds a SysReportSubmit when the servlet starts and calls toString on it; the result is
        // not kept.
        SysReportSubmit sm = new SysReportSubmit();
        sm.toString();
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
                       javax.servlet.http.HttpServletResponse response)
    {
        processRequest(request, response);
    }

    /**
     * Processes the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    public void processRequest(javax.servlet.http.HttpServletRequest request,
                               javax.servlet.http.HttpServletResponse response)
    {
        try
        {
            // The output stream is obtained, but nothing is written to it, so the client receives
            // an empty body.
            response.getOutputStream();
            ByteArrayOutputStream rout = new ByteArrayOutputStream();
            ServletInputStream in = request.getInputStream();
            // Reads until end of stream, so the whole submission is held in memory before
            // processing starts.
            int c = in.read();
            while (c != -1)
            {
               rout.write(c);
               c = in.read();
            }
            try
            {
                // rout变量待绑定的数据存储在当中
                ByteArrayInputStream ris = new ByteArrayInputStream(rout.
                        toByteArray());
                ReportSubmitThread reportThread = new ReportSubmitThread();
                // Loading happens on the request thread before start, so the data is already
                // parsed when the background thread begins.
                reportThread.loadSubmitDataImpl(ris);
                // The request returns while the submission may still be processing; any failure
                // before this point is silently ignored.
                reportThread.start();

            }
            catch (Exception e)
            {}
        }
        catch (IOException e)
        {}
        return;
    }
}
