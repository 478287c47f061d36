/*
 * Keeps one shared report-info record decoded from XML, which is filled either from a server
 * command or from a report file under the web root, and keeps that file in step with the record.
 * loadReportInfo decodes reportContent and derives reportStatus and errorMessage from the first
 * reports entry. refreshReport either writes a new file or checks an existing one against the
 * stored server number. State lives in public fields that these methods read and overwrite, so
 * each call depends on what earlier calls left there.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.core.system.LicenseMode;
import com.calvitro.core.system.WebContext;
import com.calvitro.core.remote.ServerRequest;
import com.calvitro.core.xml.codec.XmlCodec;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

public class ReportSyncManager {
	public ReportChangeInfoImpl reportInfo = null;
	private static ReportSyncManager instance;

	public static ReportSyncManager getInstance() {
		if (instance == null) {
			instance = new ReportSyncManager();
		}
		return instance;
	}

	public String reportContent = "";
	public int reportStatus = 0;
	public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
	public MaxReportsType maxReports = null;

	public String defaultDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";

	public boolean reportsLoaded = false;

	/**
	 * Joins the file's lines without separators and decodes them as a fresh record. If the rebuild
	 * flag is 100, the file is written twice: the first write fixes a modification time, which is
	 * stored as the server number before the second write. The file's time is then set back to
	 * that value so the two match. Otherwise, a file time that differs from the stored number sets
	 * the state to 0, giving reportStatus (0 + 100) * 2 = 200.
	 */
	private void checkReportFile(File rpFile, String reportName) {
		try {

			FileInputStream t_in = new FileInputStream(rpFile);
			DataInputStream t_contentReader = new DataInputStream(t_in);
			String t_buffer = "";
			String t_lineStr = null;
			while ((t_lineStr = t_contentReader.readLine()) != null) {
				t_buffer = new StringBuffer().append(t_buffer).append(t_lineStr).toString();
			}

			// Clearing the record makes loadReportInfo replace it entirely instead of merging only
			// description and state.
			reportInfo = null;
			this.reportContent = t_buffer;
			loadReportInfo(reportName);
			t_in.close();

			long lastModified = rpFile.lastModified();
			if (reportInfo.getReBuilder() == 100) {
				writeReportFile(rpFile);

				lastModified = rpFile.lastModified();

				reportInfo.setServerNumber(Long.toString(lastModified));
				reportInfo.setReBuilder(0);
				maxReports.setreportDesc(defaultDesc);
				writeReportFile(rpFile);

				rpFile.setLastModified(lastModified);
			} else {
				String firstLastModified = Long.toString(lastModified);
				if (!firstLastModified.equalsIgnoreCase(reportInfo.getServerNumber())) {
					maxReports.setReportState(0);
					reportStatus = (maxReports.getReportState() + 100) * 2;
					errorMessage = maxReports.getreportDesc();
				}
			}

		} catch (Exception ex) {

		}

		// Runs after either branch and after any exception, restoring the default description.
		maxReports.setreportDesc(defaultDesc);
	}

	private void writeReportFile(File rpFile) {
		try {
			rpFile.delete();
			FileOutputStream fos = new FileOutputStream(rpFile);

			String rpInfoXML = buildReportXml();
			fos.write(rpInfoXML.getBytes());
			fos.close();
		} catch (Exception ex) {

		}
	}

	/**
	 * A successful command sets reportsLoaded, after which addMaxReportInfo adds nothing.
	 * reportContent is replaced only when the result text is non-empty; otherwise the previous
	 * content is decoded again.
	 */
	public void fetchReportsInfo() {
		ServerRequest RequestToServer = new ServerRequest();
		
		try {
			RequestToServer.setReportCommand("Get_ReportsInfo");
			boolean sucess = RequestToServer.sendReportCommand();
			if (sucess) {
				reportsLoaded = true;
				String resultText = RequestToServer.getResultData().toString();
				if (resultText != null && resultText.length() > 0) {
					this.reportContent = RequestToServer.sysCommandResult; 
				}

				loadReportInfo("");
			}
		} catch (Exception ex) {

		}

	}

	public void refreshReport(String reportName) {
		loadReportInfo(reportName);

		String rpFilePath = new StringBuffer().append(WebContext.servletContext.getRealPath("/"))
				.append(reportName).toString();
		// create the report file if it does not exist yet
		File rpFile = new File(rpFilePath);
		if (rpFile.exists() == false) {
			reportInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));
			writeReportFile(rpFile);
		} else {
			checkReportFile(rpFile, reportName);
		}		
	}

	/**
	 * With no record yet, the decoded XML becomes the record. Otherwise, it is decoded into a
	 * temporary whose first entry's description and state are copied into the current maxReports.
	 * A state of 0 gives reportStatus 200, while a decoding failure sets it to 0 and takes
	 * errorMessage from the exception.
	 */
	public void loadReportInfo(String reportName) {
		XmlCodec xmlCodec = new XmlCodec();
		ReportChangeInfoImpl tempInfo = null;
		try {
			if (reportInfo == null) {
				reportInfo = (ReportChangeInfoImpl) xmlCodec.readObject(this.reportContent,
						"com.calvitro.engine.control.autoclass");
			} else {
				tempInfo = (ReportChangeInfoImpl) xmlCodec.readObject(this.reportContent,
						"com.calvitro.engine.control.autoclass");
			}

			if (reportInfo.get_$MaxReportsCount() > 0) {
				this.maxReports = reportInfo.getMaxReports(1);
			}

			if (tempInfo != null) {
				maxReports.setreportDesc(tempInfo.getMaxReports(1).newget_$reportDesc());
				maxReports.setReportState(tempInfo.getMaxReports(1).getReportState());
			}

			if (reportInfo.get_$MaxReportsCount() > 0) {
				reportStatus = (maxReports.getReportState() + 100) * 2;
				errorMessage = maxReports.getreportDesc();
			}
		} catch (Exception ex) {
			reportStatus = 0;
			errorMessage = ex.getMessage();
		}

	}

	private void clearMaxReportInfos() {
		if (reportInfo == null)
			return;

		if (reportInfo.get_$MaxReportsListCount() <= 0)
			return;

		int count = reportInfo.getMaxReportsList(1).get_$MaxReportInfoCount();
		for (int i = 1; i <= count; i++) {
			reportInfo.getMaxReportsList(1).removeMaxReportInfo(i);
		}
	}

	/**
	 * Entries are stored in the first report-info list with the description Base64-encoded.
	 */
	public void addMaxReportInfo(String name, String displayName, int sucess, String runTime, String retDesc) {
		if (reportsLoaded)
			return;

		if (reportInfo == null)
			return;

		if (reportInfo.get_$MaxReportsListCount() <= 0)
			return;
		
		if(LicenseMode.isNetworkMode()) return;

		MaxReportInfoTypeImpl maxReportInfo = new MaxReportInfoTypeImpl();

		maxReportInfo.setReportName(name);
		maxReportInfo.setDisplayName(displayName);
		maxReportInfo.setReturnSucess(sucess);
		BASE64Encoder baseEnc = new BASE64Encoder();
		retDesc = baseEnc.encodeBuffer(retDesc.getBytes());
		maxReportInfo.setreturnDesc(retDesc);
		maxReportInfo.setRunTime(runTime);

		reportInfo.getMaxReportsList(1).setMaxReportInfo(maxReportInfo);
	}

	/**
	 * The XML is captured before the list is emptied, so the returned text still holds the added
	 * entries while later encodings do not.
	 */
	public String buildReportXml() {
		XmlCodec xmlCodec = new XmlCodec();
		String rpInfoXml = xmlCodec.encodeToString(reportInfo);

		clearMaxReportInfos();

		return rpInfoXml;
	}
}
