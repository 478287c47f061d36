/*
 * Accepts report submissions by POST only: the request body is read fully into memory, then handed
 * to a ReportSubmitLoader that loads and runs it. GET requests are ignored, and nothing is written
 * to the response before its output stream is closed.
 */
package com.calvitro.maxreports.service;

import com.calvitro.reports.model.ReportSubmitLoader;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SysReportServlet extends HttpServlet {
	
	/*
	 * 仅仅处理post方法
	 */
	
   /**
	    * 初始化Servlet的运行环境
	    */
	public void init() throws ServletException
	{
		// Builds a SysReportSubmit when the servlet starts; the instance is not kept.
		SysReportSubmit sysReportSubmit = new SysReportSubmit();   //初始化sysReportSubmit
		sysReportSubmit.toString();
	}	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		// 不处理GET请求
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
	{
		processRequest(request,response);
	}
		
	public void processRequest(HttpServletRequest request,HttpServletResponse response)
	{
		ServletOutputStream out =null;
	 	ByteArrayOutputStream baout = null;
    try
	    {
				out = response.getOutputStream();
				baout= new ByteArrayOutputStream();
				ServletInputStream inStream = request.getInputStream(); 						
				int c =0;
				// The whole body is copied in 1024-byte chunks, so the loader reads from memory
				// rather than from the servlet input.
				byte[] bytes = new byte[1024];
				while( (c = inStream.read(bytes)) != -1)	{
					baout.write(bytes, 0, c);
				}					 
			 	try {
			 		    ByteArrayInputStream bain=new ByteArrayInputStream (baout.toByteArray());
						ReportSubmitLoader submitloader = new ReportSubmitLoader();
						submitloader.loadSubmitData(bain);   //预处理提交的数据流
						bain.close();	
						submitloader.run();                         //执行提交
		    } catch ( Exception e )	{
				}
		 		
		 	      // Reached even when loading or running failed, since those exceptions are caught
		 	      // and dropped, so the client gets an empty body either way.
		 	      out.close();
		 	 }
		     catch (IOException iOException)
		     {
			 }
	}
}
