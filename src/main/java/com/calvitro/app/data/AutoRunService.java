package com.calvitro.app.data;

import com.calvitro.report.config.ReportConfig;
import com.calvitro.report.config.SoftdogConfig;
import com.calvitro.app.report.ReportCommandSender;
import com.calvitro.app.util.xml.ObjectCodec;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

/**
 * Keeps the report change information and the report list file in step
 * 
 */
public class AutoRunService {

	/**
	 * The report change describe info
	 */
	public ReportChangeInfoImpl reportChangeInfo = null;

	/**
	 * Initialize the only here
	 */
	private static AutoRunService instance;

	/**
	 * new report list file content
	 */
	public String xmlContent = "";

	/**
	 * The report status, computed as (report state + 100) * 2
	 */
	public int reportStatus = 0;

	/**
	 * The report status message
	 */
	public String statusMessage = "Softdog check error:check your softdog setting please,can not find softdog!";

	/**
	 * The max report object
	 */
	public MaxReportsType maxReport = null;

	/**
	 * The report desc describe
	 */
	public String defaultDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";

	/**
	 * set once the report list was received by command; no further max
	 * report infos are added then
	 */
	public boolean reportListReady = false;

	/**
	 * Create (if needs) and return instance.
	 * 
	 * @return Instance of the singleton; never <code>null</code>.
	 */
	public static synchronized AutoRunService getInstance() {
		if (instance == null)
			instance = new AutoRunService();
		return instance;
	}


	/**
	 * Loads the file into xmlContent and parses it again from scratch: reportChangeInfo is cleared
	 * first, so updateMaxReport takes its first-parse branch. Exceptions are swallowed, and the
	 * desc reset after the catch runs even when reading fails.
	 */
	private synchronized void readReportFile(File fileReport,String serverNumber) {
		try {
			FileInputStream fis = new FileInputStream(fileReport);
			DataInputStream dis = new DataInputStream(fis);
			String xmlResult = "";
			String line = null;
			// Lines are joined without separators, so line breaks in the file are dropped.
			while ((line = dis.readLine()) != null) {
				xmlResult = xmlResult + line;
			}
			// get the report xml string
			this.reportChangeInfo = null;
			this.xmlContent = xmlResult;
			// update the max report
			this.updateMaxReport(serverNumber);
			fis.close();
			// compare modify times
			long changeInfoNumberS = fileReport.lastModified();
			// At 100 the file is written twice. The first write's modify time is stored as server
			// number in the second content, and then the file's time is set back to it. Example:
			// first write at time T gives serverNumber "T" and lastModified T, so the check below
			// matches.
			if (this.reportChangeInfo.getReBuilder() == 100) {
				// compare the change infomation and rewrite the file
				// get time stamp to the rebuild report file
				this.writeReportFile(fileReport);
				changeInfoNumberS = fileReport
						.lastModified();
				this.reportChangeInfo
						.setServerNumber(Long.toString(changeInfoNumberS));
				this.reportChangeInfo.setReBuilder(0);
				// Put the default desc back before the second write, so the file carries
				// defaultDesc.
				this.maxReport.setreportDesc(this.defaultDesc);
				// rewrite the report file again
				this.writeReportFile(fileReport);
				// restore the modify time of the first rewrite
				fileReport.setLastModified(changeInfoNumberS);
			} else {
				// check build infomation
				String currentStamp = Long
						.toString(changeInfoNumberS);
				// An outside change to the file moves its modify time away from the stored server
				// number. The state is then forced to 0, giving reportStatus (0 + 100) * 2 = 200
				// and the message from the stored desc.
				if (!currentStamp.equalsIgnoreCase(this.reportChangeInfo
						.getServerNumber())) {
					this.maxReport.setReportState(0);
					this.reportStatus = (this.maxReport.getReportState() + 100) * 2;
					this.statusMessage = this.maxReport.getreportDesc();
				}
			}
		} catch (Exception ex) {
		}
		// reset the desc
		this.maxReport.setreportDesc(this.defaultDesc);
	}


	/**
	 * Deletes and then writes. Errors are ignored, so a failed write can leave the file deleted.
	 * getReportXml also empties the first max report list, so every write drops the entries added
	 * by addMaxReportInfo. getBytes uses the platform default charset.
	 */
	private synchronized void writeReportFile(File fileReport) {
		try {
			// delete first
			fileReport.delete();
			// rewrite
			FileOutputStream fos = new FileOutputStream(fileReport);
			// get the report xml string
			String xmlResult = this.getReportXml();
			// write file
			fos.write(xmlResult.getBytes());
			// close flow
			fos.close();
		} catch (Exception ex1) {
		}
	}

	/**
	 * get report xml by the Get_ReportsInfo command
	 * 
	 */
	public synchronized void refreshReportsInfo() {
		ReportCommandSender rcs = new ReportCommandSender();
		try {
			// set command Get_ReportsInfo
			rcs.setReportCommand("Get_ReportsInfo");
			// declare send command
			boolean isok = rcs.sendReportCommand();
			// reportListReady is set even when the result is empty. The emptiness check reads the
			// result buffer, but the stored text is sysCommandResult.
			if (isok) {
				// set report list ready now
				reportListReady = true;
				// get result buffer
				String resultString = rcs.getResultBuffer().toString();
				if (resultString != null && resultString.length() > 0) {
					this.xmlContent = rcs.sysCommandResult;
				}
				// update the max report
				this.updateMaxReport("");
			}
		} catch (Exception ex1) {
		}
	}

	/**
	 * read the report file below the web root, or create it when missing
	 */
	public synchronized void checkReport(String serverNumber) {
		// update the max report
		this.updateMaxReport(serverNumber);
		// resolve the file below the web root
		String realPath = ReportConfig.servletContext.getRealPath("/")
				+ serverNumber;
		// declare report file
		File fileReport = new File(realPath);
		// serverNumber names the file below the web root. Both branches need reportChangeInfo to
		// be non-null, which means updateMaxReport must have parsed xmlContent.
		if (fileReport.exists() == false) {
			// set local number
			this.reportChangeInfo.setLocalNumber(Long.toString(System
					.currentTimeMillis()));
			// rewrite file
			this.writeReportFile(fileReport);
		} else {
			this.readReportFile(fileReport,serverNumber);
		}
	}
	

	/**
	 * serverNumber is not used here. The first call parses xmlContent into reportChangeInfo. Later
	 * calls parse into a separate object and copy only the desc and state of max report 1 into the
	 * current maxReport. Example: state 3 gives (3 + 100) * 2 = 206. On error the status is 0 and
	 * the message is the exception text.
	 */
	public synchronized void updateMaxReport(String serverNumber) {
		// create object xml codec
		ObjectCodec objCodec = new ObjectCodec();
		ReportChangeInfoImpl latestChangeInfo = null;
		try {
			// read xml content into object
			if (this.reportChangeInfo == null) {
				this.reportChangeInfo = (ReportChangeInfoImpl) objCodec
						.readObject(this.xmlContent,
								"com.calvitro.engine.control.autoclass");
			}else{
				latestChangeInfo = (ReportChangeInfoImpl) objCodec
						.readObject(this.xmlContent,
								"com.calvitro.engine.control.autoclass");
			}
			// check report list
			if (this.reportChangeInfo.get_$MaxReportsCount() > 0) {
				// get report status 1.flag state 2.report desc
				this.maxReport = this.reportChangeInfo.getMaxReports(1);
			}
			if (latestChangeInfo != null) {
				this.maxReport.setreportDesc(latestChangeInfo.getMaxReports(1)
						.newget_$reportDesc());
				this.maxReport.setReportState(latestChangeInfo.getMaxReports(1)
						.getReportState());
			}
			// check report count
			if (this.reportChangeInfo.get_$MaxReportsCount() > 0) {
				// set check submit data report
				this.reportStatus = (this.maxReport.getReportState() + 100) * 2;
				this.statusMessage = this.maxReport.getreportDesc();
			}
		} catch (Exception ex) {
			this.reportStatus = 0;
			this.statusMessage = ex.getMessage();
		}

	}


	/**
	 * Clear max report list
	 * 
	 */
	private synchronized void clearMaxReportList() {
		// check report changeinfo
		if (this.reportChangeInfo == null) {
			return;
		}
		if (this.reportChangeInfo.get_$MaxReportsListCount() <= 0) {// list real count
			return;
		}
		// get report count
		int reportCount = this.reportChangeInfo.getMaxReportsList(1)
				.get_$MaxReportInfoCount();
		// read report from list
		for (int rc = 1; rc <= reportCount; rc++) {
			// Only the first max reports list is cleared.
			this.reportChangeInfo.getMaxReportsList(1).removeMaxReportInfo(rc);
		}
	}

	/**
	 * Add maxReportInfo
	 * 
	 * @param reportName
	 * @param displayName
	 * @param returnSuccess
	 * @param runTime
	 * @param returnDesc
	 * 
	 */
	public synchronized void addMaxReportInfo(String reportName,
			String displayName, int returnSuccess, String runTime,
			String returnDesc) {
		// once the report list was received by command, no maxReportInfo is added
		if (this.reportListReady) {
			return;
		}
		// check report changeinfo
		if (this.reportChangeInfo == null) {
			return;
		}
		if (this.reportChangeInfo.get_$MaxReportsListCount() <= 0) {
			return;
		}
		// debug enabled
		if (SoftdogConfig.isDebugEnabled()) {
			return;
		}
		// declare xml object
		MaxReportInfoTypeImpl mri = new MaxReportInfoTypeImpl();
		// set report object
		mri.setReportName(reportName);
		mri.setDisplayName(displayName);
		mri.setReturnSucess(returnSuccess);
		// encoding string
		BASE64Encoder base64Encoder = new BASE64Encoder();
		// returnDesc must not be null. encodeBuffer may insert line breaks into the stored text.
		returnDesc = base64Encoder.encodeBuffer(returnDesc.getBytes());
		mri.setreturnDesc(returnDesc);
		mri.setRunTime(runTime);
		// set report list
		this.reportChangeInfo.getMaxReportsList(1).setMaxReportInfo(mri);
	}

	/**
	 * Report xml file
	 * 
	 */
	public synchronized String getReportXml() {
		// create object xml codec
		ObjectCodec objCodec = new ObjectCodec();
		// Encode before clearing, so the returned xml still holds the added entries.
		String reportXml = objCodec.encodeToString(this.reportChangeInfo);
		// clear report max list
		clearMaxReportList();
		// return xml string
		return reportXml;
	}
}
