/*
 * Singleton holding a report change record that is decoded from fileContent by SecureObjectCodec.
 * checkReportFile loads the record, then looks for a file under the servlet root: if it is absent
 * it stamps a local number and writes the record, otherwise loadFromFile re-parses the file and
 * compares its modification time with the stored server number. resultCode and errorMessage expose
 * the outcome as (reportState + 100) * 2 with the stored description, and buildContent serializes
 * the record and then clears its per-report entries.
 */
package com.calvitro.maxreports.core;

import com.calvitro.maxreports.scheduler.ReportConstants;
import com.calvitro.objects.codec.SecureObjectCodec;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

public class ReportCache{	
	public ReportChangeInfoImpl reportInfo=null;
	private static ReportCache instance;
	public String fileContent="";
	/**
	 * Stays 0 on a codec failure; state 0 gives 200 and state 1 gives 202.
	 */
	public int resultCode=0;
	public String errorMessage="软件狗检测失败：请检查您的软件狗的安装情况，无法检测到软件狗！";
	public MaxReportsType maxReports=null;
	public String encodedDesc="yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";
	
	public static synchronized ReportCache getInstance(){
		if(instance==null)
			instance=new ReportCache();
		return instance;
	}
	/*
	 * 从文件中读入报表信息，并将文件的修改时间与reportInfo中保存的服务器编号比较
	 * ReBuilder为100时重建文件并记录其修改时间；时间不一致时，将报表状态置为0
	 */
	private synchronized void loadFromFile(File reportFile,String reportName){
		try{
			FileInputStream in=new FileInputStream(reportFile);
			DataInputStream r=new DataInputStream(in);
			String buffer="";	
			String s=null;		
			while((s=r.readLine())!=null){				
				buffer=buffer+s;
			}
			reportInfo=null;
			this.fileContent=buffer;
			loadReportInfo(reportName);
			in.close();	
			long fileModTime=reportFile.lastModified();
			// The first save sets a new modification time, which is recorded as the server number;
			// the second save changes that time again, so it is set back to the recorded value to
			// keep the next comparison equal.
			if(reportInfo.getReBuilder()==100){
				this.saveToFile(reportFile);
				fileModTime=reportFile.lastModified();
				reportInfo.setServerNumber(Long.toString(fileModTime));
				reportInfo.setReBuilder(0);
				this.maxReports.setreportDesc(this.encodedDesc);
				this.saveToFile(reportFile);
				reportFile.setLastModified(fileModTime);			
			}
			else{
				String fileModTimeStr=Long.toString(fileModTime);
				// A time mismatch forces state 0, so resultCode becomes (0 + 100) * 2 = 200.
				if(!fileModTimeStr.equalsIgnoreCase(this.reportInfo.getServerNumber())){
					this.maxReports.setReportState(0);
					this.resultCode=(this.maxReports.getReportState()+100)*2;
					this.errorMessage=this.maxReports.getreportDesc();
				}
			}
		}
		catch(Exception e){
		}
		this.maxReports.setreportDesc(this.encodedDesc);
	}
	//通过reportInfo的内容重新建立文件
	private synchronized void saveToFile(File reportFile){
		try{
			reportFile.delete();
			FileOutputStream out=new FileOutputStream(reportFile);			
			String buffer=this.buildContent();
			out.write(buffer.getBytes());
			out.close();
		}
		catch(Exception e){}
	}
	//检查报表文件以及ReportInfo信息
	public synchronized void checkReportFile(String reportName){
		loadReportInfo(reportName);
		ReportManager temp=ReportManager.getInstance();
		String filePath=temp.servletContext.getRealPath("/");
		filePath=filePath+reportName;
		File reportFile=new File(filePath);
		if(!reportFile.exists()){
			reportInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));
			saveToFile(reportFile);
		}
		else{
			loadFromFile(reportFile,reportName);
		}
	}
	
	/**
	 * On the first load the parsed record is kept whole; on later loads only the description and
	 * state of the first maxReports entry are copied from the new parse into the existing one.
	 */
	public synchronized void loadReportInfo(String reportName){	
		SecureObjectCodec codec =new SecureObjectCodec();
		//reportInfo已载入时，只从新解析的内容中取报表描述和状态
		ReportChangeInfoImpl reportInfo1=null;
		try{
			if(reportInfo==null){
				reportInfo=(ReportChangeInfoImpl)codec.loadFromString(this.fileContent,"com.calvitro.engine.control.autoclass");
			}
			else
				reportInfo1=(ReportChangeInfoImpl)codec.loadFromString(this.fileContent,"com.calvitro.engine.control.autoclass");
			if(reportInfo.get_$MaxReportsCount()>0){
				maxReports=reportInfo.getMaxReports(1);
			}
			if(reportInfo1!=null){
				maxReports.setreportDesc(reportInfo1.getMaxReports(1).newget_$reportDesc());
				maxReports.setReportState(reportInfo1.getMaxReports(1).getReportState());
			}
			if(reportInfo.get_$MaxReportsCount()>0){
				resultCode=(maxReports.getReportState()+100)*2;
				errorMessage=maxReports.getreportDesc();
			}
		}
		catch(Exception ex){
			resultCode=0;
			errorMessage=ex.getMessage();
		}
	}
	/**
	 * Removes each entry of list 1 by index up to the count read before the loop starts.
	 */
	private synchronized void removeReportInfos(){
		if(this.reportInfo==null)
			return;
		if(this.reportInfo.get_$MaxReportsListCount()<=0)
			return;
		int limit=this.reportInfo.getMaxReportsList(1).get_$MaxReportInfoCount();
		int i=1;
		while(i<=limit){
			this.reportInfo.getMaxReportsList(1).removeMaxReportInfo(i);
			i++;
		}
	}
	public synchronized void addReportInfo(String reportUrl,String reportDisplay,int showState,String runTime,String reportDesc){
		if(this.reportInfo==null)
			return;
		if(this.reportInfo.get_$MaxReportsListCount()<=0)
			return;
		// Adds an entry only when a record and a list are loaded and isLicenseValid() returns
		// false.
		if(ReportConstants.isLicenseValid()){
			return;
		}
		MaxReportInfoTypeImpl newReportInfo=new MaxReportInfoTypeImpl();
		newReportInfo.setReportName(reportUrl);
		newReportInfo.setDisplayName(reportDisplay);
		newReportInfo.setReturnSucess(showState);
		//将reportDesc转码
		BASE64Encoder encoder = new BASE64Encoder();
		// BASE64Encoder.encodeBuffer may insert line breaks into longer output.
		reportDesc=encoder.encodeBuffer(reportDesc.getBytes());		
		newReportInfo.setreturnDesc(reportDesc);
		
		newReportInfo.setRunTime(runTime);
		this.reportInfo.getMaxReportsList(1).setMaxReportInfo(newReportInfo);
		
	}
	public synchronized String buildContent(){
		SecureObjectCodec codec =new SecureObjectCodec();
		// Serializes before clearing, so the returned text still holds the entries that
		// removeReportInfos then drops from memory.
		String buffer=codec.saveToString(this.reportInfo);
		removeReportInfos();
		return buffer;	
		
	}
}
