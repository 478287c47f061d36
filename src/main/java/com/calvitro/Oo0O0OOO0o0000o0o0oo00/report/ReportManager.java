/*
 * Keeps one shared report-state object, decoded by ObjectCodec from text that comes either from a
 * remote "Get_ReportsInfo" command or from a file under the servlet root, and derives errorCode
 * and errorMessage from its first MaxReports entry. loadOrCreateReport decodes the current content
 * first, then either writes a new file stamped with a local number or reads the existing file,
 * comparing its modification time with a stored server number. addReportInfo appends run entries
 * to the first list, and serializeReport encodes the whole state and then clears those entries.
 */
package com.calvitro.Oo0O0OOO0o0000o0o0oo00.report;

import com.calvitro.maxreports.project.ReportCommandClient;
import com.calvitro.text.codec.ObjectCodec;
import com.calvitro.report.io.ReportConfig;
import com.calvitro.report.io.LicenseConfig;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import sun.misc.BASE64Encoder;

public class ReportManager {

	public ReportChangeInfoImpl changeInfo = null;
	private static ReportManager instance;
	public String content = "";
	public int errorCode = 0;
	public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
	public MaxReportsType maxReports = null;
	public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";
	public boolean loaded = false;
	

	/**
	 * Builds the instance on first call; every later call returns that same object with all its
	 * public fields.
	 */
	public static ReportManager getInstance() {
		if(instance == null){
			instance = new ReportManager();
		}        

        return instance;

    }


	private void readReportFile(File f,String dispatch) {
		try {
			FileInputStream fis = new FileInputStream(f);
			DataInputStream dis = new DataInputStream(fis);

			String temp = "";
			String charTemp = null;
			// readLine drops line terminators and the lines are joined with nothing between them,
			// so content becomes one continuous string.
			while((charTemp = dis.readLine()) != null){
				temp = temp + charTemp;
			}
			// Clearing changeInfo makes updateReportState decode the file text as the whole new
			// state instead of copying only description and state from it.
			changeInfo = null;
			content = temp;
			
			updateReportState(dispatch);
			fis.close();
			
			long last = f.lastModified();
			
			// A ReBuilder value of 100 marks the state for restamping; restoring the earlier time
			// is what lets the next read's comparison against the server number succeed.
			if(changeInfo.getReBuilder() == 100)
			{
				// rewrite the file, store its modification time as server number, then rewrite again and restore that time
				writeReportFile(f);
				last = f.lastModified();
				changeInfo.setServerNumber(Long.toString(last));
				changeInfo.setReBuilder(0);
				maxReports.setreportDesc(defaultReportDesc);
				writeReportFile(f);
				f.setLastModified(last);
			}else{
				
				
				// Otherwise the file's modification time in milliseconds must equal the stored
				// server number; on a mismatch the state becomes 0, giving errorCode (0 + 100) * 2
				// = 200 and the stored description as the message.
				String  newService = Long.toString(last);
				if(!newService.equalsIgnoreCase(changeInfo.getServerNumber()))
				{
					
					maxReports.setReportState(0);
					errorCode = (maxReports.getReportState() + 100) * 2;
					errorMessage = maxReports.getreportDesc();
				}
			}
		} catch (Exception e) {
		}
		// This runs even after a swallowed exception, so the description is always reset to the
		// default; a null maxReports here throws out of the method.
		maxReports.setreportDesc(defaultReportDesc);
	}

	private void writeReportFile(File f) {
		try {
			// The file is deleted before being recreated, and exceptions are ignored, so a failure
			// after the delete leaves no file.
			f.delete();
				
			FileOutputStream fos = new FileOutputStream(f);
			// serializeReport also clears the accumulated run entries, so each write persists them
			// once and then drops them from memory.
			String t = serializeReport();
			byte[] b = t.getBytes();
			fos.write(b);

			fos.close();
		} catch (Exception e) {
		}
	}
	
	public void fetchReportsInfo()
	{
		ReportCommandClient client = new ReportCommandClient();
		try{
			content = "";
			errorCode = 0;
			// Before the remote call the cached entry is set to state 100 and the default message
			// is restored, so a call that fails leaves these values instead of earlier results.
			if (maxReports != null) {
				maxReports.setReportState(100);
				errorMessage =
						"Softdog check error:check your softdog setting please,can not find softdog!";
			}
			client.setReportCommand("Get_ReportsInfo");    
			boolean err = client.sendReportCommand();
			// A true result counts as success and sets loaded, which makes addReportInfo stop
			// recording; content takes sysCommandResult only when the result data is non-empty.
			if (err) {
				loaded = true;
				String xmlResult = client.getResultData().toString();
				if(xmlResult != null && xmlResult.length() > 0)
				{
					content = client.sysCommandResult;
				}

				updateReportState("");
			}
			
		}catch(Exception e)
		{
			
		}
		
	}

	public void loadOrCreateReport(String dispatch) {

		// Decodes whatever content holds before touching the file, so changeInfo is expected to
		// exist for the new-file branch below.
		updateReportState(dispatch);

		String xmlPath = ReportConfig.servletContext.getRealPath("/");
		String path = xmlPath + dispatch;
		File f = new File(path);

		// Example: with root /app, the dispatch "../etc/x" canonicalises to /etc/x, which does not
		// start with "/app/", so nothing is read or written.
		if (!isInsideBase(new File(xmlPath == null ? "" : xmlPath), f)) {
			return;
		}

		if (!f.exists()) {
			
			
			// A new file is stamped with the current time as its local number.
			changeInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));
			
			writeReportFile(f);
		} else {
			readReportFile(f,dispatch);
		}
	}
	
	public void updateReportState(String dispatch)
	{
		ObjectCodec codec = new ObjectCodec();
		ReportChangeInfoImpl other = null;		
		try{			
			// The first decode fills changeInfo; later decodes go to other, and only the
			// description and state of its first entry are copied over.
			if(changeInfo == null)
			{
				changeInfo = (ReportChangeInfoImpl) codec.readFromString(content,
						   "com.calvitro.engine.control.autoclass");
			}else{
				other = (ReportChangeInfoImpl) codec.readFromString(content,
				                "com.calvitro.engine.control.autoclass");
			}
			

			if (changeInfo.get_$MaxReportsCount() > 0) {
				maxReports = changeInfo.getMaxReports(1);
			}
			
			if(other != null){
				maxReports.setreportDesc(other.getMaxReports(1).newget_$reportDesc());
				maxReports.setReportState(other.getMaxReports(1).getReportState());
			}

			
			if (changeInfo.get_$MaxReportsCount() > 0) {
				// Example: state 100 gives errorCode 400 and state 0 gives 200.
				errorCode = (maxReports.getReportState() + 100) * 2;
				errorMessage = maxReports.getreportDesc();
			}
		}catch(Exception e)
		{
			// Any failure, including a null entry, resets errorCode to 0 and uses the exception's
			// message.
			errorCode = 0;
			errorMessage = e.getMessage();
		}

		
	}

	private static boolean isInsideBase(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = f.getCanonicalPath();
			if (filePath.equals(basePath)) {
				return true;
			}
			// The added separator stops a sibling such as /app2 from passing as inside /app.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearMaxReportInfos() {
		if (changeInfo == null)
			return;
		if (changeInfo.get_$MaxReportsListCount() <= 0)
			return;
		// The count is read once before removal begins, and only the first list is touched.
		int count = changeInfo.getMaxReportsList(1).get_$MaxReportInfoCount();

		for (int i = 1; i <= count; i++) {
			changeInfo.getMaxReportsList(1).removeMaxReportInfo(i);
		}
	}
	
	public  void addReportInfo(String reportName,String rptDisplayName,int returnSuccess,String runTime,String returnDesc)
	{
		// Nothing is recorded once a remote fetch succeeded, when there is no state or list, or
		// when the license has expired.
		if(loaded) return;
		
		if (changeInfo == null)
			return;
		if (changeInfo.get_$MaxReportsListCount() <= 0)
			return;
		
		if(LicenseConfig.isExpired()) return;
				
		MaxReportInfoTypeImpl infoType = new MaxReportInfoTypeImpl();
		infoType.setReportName(reportName);
		infoType.setDisplayName(rptDisplayName);
		infoType.setReturnSucess(returnSuccess);
		BASE64Encoder encoder = new BASE64Encoder();
		// The description is stored Base64-encoded from its bytes in the platform default charset.
		returnDesc = encoder.encodeBuffer(returnDesc.getBytes());
		
		infoType.setreturnDesc(returnDesc);
		infoType.setRunTime(runTime);
		changeInfo.getMaxReportsList(1).setMaxReportInfo(infoType);

	}
	public String serializeReport() {
				

		ObjectCodec codec = new ObjectCodec();
		// Encoding comes before clearing, so the returned text still holds the run entries while
		// the in-memory list is emptied.
		String result = codec.encodeToString(changeInfo);
		clearMaxReportInfos();
		return result;
	}


}
