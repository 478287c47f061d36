/*
 * Handles report submissions over POST: it reads the whole request body into memory, passes it to
 * ReportSubmitHandler, runs the handler and writes its resultData to the response. GET requests
 * return without writing anything. init builds a SysReportSubmit and calls toString on it, keeping
 * nothing.
 */
package com.calvitro.engine;

import com.calvitro.maxdesigner.command.ReportSubmitHandler;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportSubmitServlet extends HttpServlet
{

    /**
     * @throws ServletException
     * @see javax.servlet.GenericServlet#init()
     */

    public void init() throws ServletException
    {
        // The object and its toString result are not stored.
        SysReportSubmit test = new SysReportSubmit();
        test.toString();
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     * @param request
     * @param response
     */

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {

    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     * @param request
     * @param response
     */

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {

        processRequest(request, response);

    }

    /**
     * <p>
     * 报表提交请求处理,如果不是get请求,则需要调用servlet的此方法
     * </p>
     * 
     * @param request
     * @param response
     */

    public void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        ServletOutputStream output = null;
        try
        {
            // The response stream is taken before the body is read.
            output = response.getOutputStream();

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ServletInputStream input = request.getInputStream();

            int utf = 0;
            byte[] tempbytes = new byte[1024];

            // Copies the body in chunks of up to 1024 bytes until read returns -1; a 2500-byte
            // body arrives as 1024, 1024 and 452.
            while ((utf = input.read(tempbytes)) != -1)
            {
                bao.write(tempbytes, 0, utf);
            }

            try{
            ReportSubmitHandler handler = new ReportSubmitHandler();
            
            // Data must be loaded before run(), which works on it.
            handler.loadSubmitData(bao);
            handler.run(); // 处理报表请求

            ByteArrayOutputStream data = handler.resultData;

            // If resultData is null, the response body stays empty.
            if (data != null)
            {
                output.write(data.toByteArray());
            }
            }catch(Exception e){
            }
        }
        catch (IOException e)
        {

        }
    }
}
