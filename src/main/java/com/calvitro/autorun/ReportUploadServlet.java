/*
 * Accepts report submissions sent by HTTP POST. The whole request body is buffered in memory,
 * loaded into a new ReportSubmitThread and processed on that thread, so the request returns
 * without waiting for processing. GET requests do nothing.
 */
package com.calvitro.autorun;

import com.calvitro.autorun.model.ReportSubmitThread;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportUploadServlet extends HttpServlet
{
  public void init() throws ServletException
  {     
    // The instance is created and its toString result is thrown away; nothing keeps a reference to
    // it.
    SysReportSubmit ug = new SysReportSubmit();
    ug.toString();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
  {         
      
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
  {      
                
    handleRequest(request, response);                
  }

  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
  {     
    try
    { 
      response.getOutputStream();   

      ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
    
      ServletInputStream data = request.getInputStream();      
      // Bytes are read one at a time until read returns -1 at end of stream, so an empty body
      // gives an empty buffer.
      int byt = data.read();

      //read the whole request body
      while (byt != -1)
      {
        msgbytes.write(byt);   
        byt = data.read();
      }

      try
      {

          // hand the submitted data to a separate thread for processing
          ByteArrayInputStream bais = new ByteArrayInputStream(msgbytes.toByteArray());          
          // Exceptions from loading or starting the thread, and IOExceptions from reading the
          // body, are caught without logging, and nothing is written to the response.
          ReportSubmitThread dc = new  ReportSubmitThread();     
          dc.loadSubmitData(bais);
          dc.start();


      }
      catch (Exception e)
      {          
      }           
    }
    catch (IOException e)
    {      
    }
  }   
}
