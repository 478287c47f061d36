/*
 * Takes uploaded report data from HTTP POST requests, buffers the whole body in memory and hands
 * it to a ReportUploadThread for background processing. I/O errors are caught and end the request
 * quietly.
 */
package com.calvitro.app.report;

import com.calvitro.app.data.ReportUploadThread;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportSubmitServlet extends HttpServlet {


   public void init() throws ServletException {

	   // instance is created and discarded; the result is not used
	   SysReportSubmit p = new SysReportSubmit();
	   p.toString();
   }


    //GET requests are ignored
    public void doGet(HttpServletRequest request, HttpServletResponse response)
      {

      }

   //Process the HTTP Post request
    public void doPost(HttpServletRequest request, HttpServletResponse response)
   {

	   processRequest(request, response);
   }

   public void processRequest(HttpServletRequest request, HttpServletResponse response)
   {

	   try {
		// The stream is obtained but nothing is written to it, so the reply has no body.
		response.getOutputStream();

		 ByteArrayOutputStream ba = new ByteArrayOutputStream();
		 ServletInputStream in = request.getInputStream();

		    int ch;
		    // The body is read byte by byte until -1, so all of it is held before the thread
		    // starts.
		    while ((ch = in.read()) != -1)
		    	ba.write(ch);


		    ByteArrayInputStream bi = null;
		    try {
				bi = new ByteArrayInputStream(ba.toByteArray());
				ReportUploadThread process = new ReportUploadThread();
		    	process.setInputStream(bi);
		    	// The request returns without waiting, so the response does not reflect the
		    	// processing result.
		    	process.start();

		    } catch (Exception ee) {
		    }
	} catch (IOException ee) {

	}

   }

}
