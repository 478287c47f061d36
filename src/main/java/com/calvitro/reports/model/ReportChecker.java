/*
 * Keeps one shared checker that decodes a Base64-encoded ReportChangeInfoImpl from reportXml,
 * selects its first MaxReports entry, and exposes that entry's state and description through
 * errorCode and errorMessage. The XML comes either from the server through fetchReportsInfo or
 * from a local file through checkReport, which writes the file when absent and otherwise compares
 * its modification time with the stored server number. Exceptions in reading, writing and fetching
 * are swallowed without touching the error fields; parseReports alone records an exception
 * message.
 */
package com.calvitro.reports.model;

import com.calvitro.codec.transform.ReportConfig;
import com.calvitro.codec.transform.SoftdogSettings;
import com.calvitro.report.loader.xml.Base64ObjectCodec;
import com.calvitro.maxreports.service.ReportCommandSender;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

public class ReportChecker
{
	/**
	 * Decoded state; parseReports decodes into it only while it is null, otherwise it decodes a
	 * temporary and copies the description and state across.
	 */
	public ReportChangeInfoImpl reportInfo = null;
	private static ReportChecker instance = null;
	public String reportXml = "";
	public int errorCode = 0;
	public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
	public MaxReportsType reports = null;
	public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";
	public boolean loaded = false;
	
	/**
	 * Lazily creates the one shared instance on the first call.
	 */
	public static ReportChecker getInstance()
	{
		if(instance == null)
			instance = new ReportChecker();
			
		return instance;		
	}
	
	/**
	 * readLine strips line terminators, so the lines are joined with no separator before parsing.
	 */
	private void readReport(File file, String reportName)
	{
		FileInputStream   fis = null;
		DataInputStream   dis = null;
		       
/*********************************************/
/* Read the local report file                */
/*********************************************/						
		try
		{		
			fis = new FileInputStream(file);		
			dis = new DataInputStream(fis);
	  		String  xml_sum = "";
	  		String  line = null;
	  
	  		while((line = dis.readLine()) != null)
	  			xml_sum = xml_sum + line;
	 
			// Clearing first makes parseReports take the full-decode branch instead of merging
			// into the previous object.
			reportInfo = null;
			reportXml = xml_sum;
            
			parseReports(reportName);
	  
			fis.close();

/*********************************************/
/* Compare the file's modification time with */
/* the stored server number                  */
/*********************************************/					  
	  
			long localNumber = file.lastModified();
	  
			// A ReBuilder of 100 requests a rebuild: the file is written, its new modification
			// time is saved as the server number, the flag is reset, and the file is written
			// again; the saved time is then restored on the file so the next check matches the
			// stored number.
			if(reportInfo.getReBuilder() == 100)
			{
				writeReport(file);	
				localNumber = file.lastModified();
		
				reportInfo.setServerNumber(Long.toString(localNumber));
				reportInfo.setReBuilder(0);	
		
				reports.setreportDesc(defaultReportDesc);			
				writeReport(file);	
				file.setLastModified(localNumber);
			}
			else
			{
				String	number = Long.toString(localNumber);
				// On a mismatch the state is forced to 0, so errorCode becomes (0+100)*2 = 200.
				if(!number.equalsIgnoreCase(reportInfo.getServerNumber()))
				{
					//////must reset report when number does not match
					reports.setReportState(0);
					errorCode = ((reports.getReportState()+100)*2);
					errorMessage = reports.getreportDesc();		
				}
			}
		}
		catch(Exception e)
		{}				
		
		/////set report desc to default
		reports.setreportDesc(defaultReportDesc);		
	}
	
	/**
	 * Replaces the file with buildReportXml output in the platform default charset; buildReportXml
	 * also empties the report list after encoding.
	 */
	private void writeReport(File file)
	{
		FileOutputStream fos = null;
					
		try
		{
			file.delete();
			fos = new FileOutputStream(file);
			String	xml_sum = buildReportXml();
		
			fos.write(xml_sum.getBytes());
			fos.close();		
		}  
		catch(Exception e)
		{}		
	}
	
	/**
	 * loaded is set as soon as the command is sent, which makes addReportInfo ignore every later
	 * call; reportXml is replaced only by a non-empty response, and parseReports then merges into
	 * reportInfo if one exists.
	 */
	public void fetchReportsInfo()
	{
		ReportCommandSender reportSender = new ReportCommandSender();
					
		try
		{  
			reportSender.setReportCommand("Get_ReportsInfo");
			boolean sended = reportSender.sendReportCommand();
			
			if(sended)
			{
				this.loaded = true;
				String	xml_sum =  reportSender.getResponse().toString();    
				if(xml_sum != null && xml_sum.length() > 0)                                            
					reportXml = reportSender.responseXml;	
            		
            	parseReports("");
			}                                     
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * The file path is the web root's real path plus the name, e.g. root /app/ and name r.xml give
	 * /app/r.xml; a missing file gets the current time as local number and is written fresh.
	 */
	public void checkReport(String reportName_url)
	{		
		parseReports(reportName_url);
		String	reportFileName = ReportConfig.servletContext.getRealPath("/")+reportName_url;
		
		File file = new File(reportFileName);
		if(!file.exists())
		{
			reportInfo.setLocalNumber(Long.toString((System.currentTimeMillis())));
			writeReport(file);
		}
		else
			readReport(file,reportName_url);								
	}
	
	/**
	 * reportCode is not read by the body. Entry index 1 is the first entry, and errorCode is
	 * (state+100)*2, e.g. state 3 gives 206; any exception sets errorCode to 0 and errorMessage to
	 * the exception text.
	 */
	public void parseReports(String reportCode)
	{
		Base64ObjectCodec objectCodec = new Base64ObjectCodec();
		ReportChangeInfoImpl reportInfoTemp = null;
		
		try
		{
			if(reportInfo == null)
				reportInfo = (ReportChangeInfoImpl)objectCodec.readBase64(reportXml,"com.calvitro.engine.control.autoclass");
			else
				reportInfoTemp = (ReportChangeInfoImpl)objectCodec.readBase64(reportXml,"com.calvitro.engine.control.autoclass");

			if(reportInfo.get_$MaxReportsCount() > 0)
				reports = reportInfo.getMaxReports(1);
							
			if(reportInfoTemp != null)
			{
				String reportDesc = reportInfoTemp.getMaxReports(1).newget_$reportDesc();
				reports.setreportDesc(reportDesc);			
				reports.setReportState(reportInfoTemp.getMaxReports(1).getReportState());
			}

			if(reportInfo.get_$MaxReportsCount() > 0)
			{
				errorCode = ((reports.getReportState()+100)*2);
				errorMessage = reports.getreportDesc();		
			}	
		}
		catch(Exception e)
		{
			errorCode = 0;
			errorMessage = e.getMessage();
		}				
	}
	
	/**
	 * Calls removeMaxReportInfo for indexes 1 through the count taken before the loop starts.
	 */
	private void clearReportList()
	{
		if(reportInfo == null)
			return;
			
		if(reportInfo.get_$MaxReportsListCount() <= 0)
			return; 
		
		int count = reportInfo.getMaxReportsList(1).get_$MaxReportInfoCount();
		for(int i=1;i<=count;i++)
			reportInfo.getMaxReportsList(1).removeMaxReportInfo(i);	
	}
		
	/**
	 * Records a run result only when nothing was fetched from the server, a report list exists and
	 * the softdog is not licensed; errorMsg is Base64-encoded before it is stored.
	 */
	public void addReportInfo(String name,String display,int code,String runTime,String errorMsg)
	{
		if(loaded)
			return;
			
		if(reportInfo == null)
			return;
		
		if(reportInfo.get_$MaxReportsListCount() <= 0)
			return;
			
		boolean isLicensed = SoftdogSettings.isLicensed();
		if(isLicensed)
			return;
			
		MaxReportInfoTypeImpl reportInfoTemp = new MaxReportInfoTypeImpl();

		reportInfoTemp.setReportName(name);
		reportInfoTemp.setDisplayName(display);
		reportInfoTemp.setReturnSucess(code);
		
		BASE64Encoder	encoder = new BASE64Encoder();
		errorMsg = encoder.encodeBuffer(errorMsg.getBytes());
		
		reportInfoTemp.setreturnDesc(errorMsg);
		
		reportInfoTemp.setRunTime(runTime);
		
		reportInfo.getMaxReportsList(1).setMaxReportInfo(reportInfoTemp); 	
	}
	
	/**
	 * Encodes reportInfo first and clears its list afterwards, so the returned text still holds
	 * the entries while the object no longer does.
	 */
	public String buildReportXml()
	{		
		Base64ObjectCodec objectCodec = new Base64ObjectCodec();
		String	xml = objectCodec.toBase64String(reportInfo);
		
		clearReportList(); 
			
		return xml;			
	}		
}
