/*
 * Keeps one shared, lazily created instance that decodes Base64 report state through ObjectCodec
 * into reportChangeInfo, and derives errorCode and errorMessage from its first MaxReports entry.
 * refreshReportsInfo fills reportData from a Get_ReportsInfo command before decoding. verifyReport
 * then either writes a new local report file or checks an existing one against the server number
 * stored inside it. Once reportChangeInfo is decoded it is kept, so later decodes only copy
 * description and state onto it. Entries added by addMaxReportInfo stay in memory until
 * serializeReports encodes them and then clears the list.
 */
package com.calvitro.designer.command2;

import com.calvitro.codec.io.cache.ObjectCodec;
import com.calvitro.codec.util.LicenseConfig;
import com.calvitro.codec.util.ReportConfig;
import com.calvitro.report.command2.ReportCommandClient;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

public class SoftdogReportChecker
{
	public ReportChangeInfoImpl reportChangeInfo = null;

	private static SoftdogReportChecker instance;
	public String reportData = "";
	public int errorCode = 0;
	public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
	public MaxReportsType maxReports = null;
	public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";

	public boolean reportsLoaded = false;

	public static SoftdogReportChecker getInstance()
	{
		if (SoftdogReportChecker.instance == null) SoftdogReportChecker.instance = new SoftdogReportChecker();
		return SoftdogReportChecker.instance;
	}

	private void checkReportFile(File file,String reportName)
	{
		try
		{
			FileInputStream fin = new FileInputStream(file);
			DataInputStream din = new DataInputStream(fin);
			String s = "";
			String line = null;
			// readLine drops line terminators, so Base64 text split across lines is rejoined into
			// one string.
			while ((line = din.readLine()) != null)
				s = s + line;
			// Cleared so loadMaxReports decodes the file's text into reportChangeInfo itself
			// instead of only overlaying description and state.
			reportChangeInfo = null;
			reportData = s;
			loadMaxReports(reportName);
			fin.close();
			long lastModifiedLong = file.lastModified();
			// A reBuilder of 100 makes the file be rewritten and stamped, with its modification
			// time stored as the server number.
			if (reportChangeInfo.getReBuilder() == 100)
			{
				writeReportFile(file);
				lastModifiedLong = file.lastModified();
				reportChangeInfo.setServerNumber(Long.toString(lastModifiedLong));
				reportChangeInfo.setReBuilder(0);

				maxReports.setreportDesc(defaultReportDesc);

				// This second write changes the modification time again, so the next line restores
				// the value already stored, keeping the two equal for later checks.
				writeReportFile(file);
				file.setLastModified(lastModifiedLong);
			}
			else
			{
				// the stored server number must match the file's modification time
				String lastModifiedString = Long.toString(lastModifiedLong);
				// A mismatch means the file was changed after it was stamped; state 0 then gives
				// errorCode (0 + 100) * 2 = 200.
				if (!lastModifiedString.equalsIgnoreCase(reportChangeInfo.getServerNumber()))
				{
					maxReports.setReportState(0);
					errorCode = (maxReports.getReportState() + 100) * 2;
					errorMessage = maxReports.getreportDesc();
				}

			}
		}
		catch (Exception e)
		{}
		// Runs whether or not the steps above threw.
		maxReports.setreportDesc(defaultReportDesc);
	}

	private void writeReportFile(File file)
	{
		try
		{
			file.delete();
			FileOutputStream fo = new FileOutputStream(file);
			String reportInfoString = serializeReports();
			fo.write(reportInfoString.getBytes());
			fo.close();
		}
		catch (Exception e)
		{}
	}

	public void refreshReportsInfo()
	{
		ReportCommandClient rcc = new ReportCommandClient();
		try
		{
			reportData = "";
			errorCode = 0;
			// State is reset to 100 before fetching, so a failed command leaves errorCode 0 and
			// the default message.
			if (maxReports != null)
			{
				maxReports.setReportState(100);
				errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
			}
			rcc.setReportCommand("Get_ReportsInfo");
			boolean result = rcc.sendReportCommand();
			if (result)
			{
				reportsLoaded = true;
				String reportInfoString = rcc.getResultData().toString();
				if (reportInfoString != null && reportInfoString.length() > 0)
				{
					// reportData takes sysCommandResult, not the string tested above.
					reportData = rcc.sysCommandResult;
				}
				// The name argument is not read by loadMaxReports.
				loadMaxReports("");
			}
		}
		catch (Exception e)
		{}
	}

	public void verifyReport(String reportName)
	{
		loadMaxReports(reportName);
		String path = ReportConfig.pathPrefix+reportName;
		File file = new File(path);
		if (!file.exists())
		{
			// save a new
			reportChangeInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));
			writeReportFile(file);
		}
		else
		{
			checkReportFile(file,reportName);
		}
	}

	public void loadMaxReports(String reportName)
	{
		ObjectCodec codec = new ObjectCodec();
		ReportChangeInfoImpl reportChangeInfoServer = null;
		try
		{
			// The first decode sets reportChangeInfo; later decodes go to a separate server copy
			// whose first entry's description and state are copied onto maxReports.
			if (reportChangeInfo == null)
			{
				reportChangeInfo = (ReportChangeInfoImpl) codec.readObjectFromBase64(reportData, "com.calvitro.engine.control.autoclass");
			}
			else
			{
				reportChangeInfoServer = (ReportChangeInfoImpl) codec.readObjectFromBase64(reportData, "com.calvitro.engine.control.autoclass");
			}

			if (reportChangeInfo.get_$MaxReportsCount() > 0)
			{
				maxReports = reportChangeInfo.getMaxReports(1);
			}

			if (reportChangeInfoServer != null)
			{
				maxReports.setreportDesc(reportChangeInfoServer.getMaxReports(1).newget_$reportDesc());
				maxReports.setReportState(reportChangeInfoServer.getMaxReports(1).getReportState());
			}

			if (reportChangeInfo.get_$MaxReportsCount() > 0)
			{
				// For example, a state of 100 gives (100 + 100) * 2 = 400.
				errorCode = (maxReports.getReportState() + 100) * 2;
				errorMessage = maxReports.getreportDesc();
			}
		}
		catch (Exception e)
		{
			// Any decode or lookup failure clears errorCode and uses the exception message.
			errorCode = 0;
			errorMessage = e.getMessage();
		}
	}

	private void clearMaxReportsList()
	{
		if (reportChangeInfo == null)
		    return;
		if (reportChangeInfo.get_$MaxReportsListCount() <= 0) return;
		int size = reportChangeInfo.getMaxReportsList(1).get_$MaxReportInfoCount();
		for (int i = 1; i <= size; i++)
		{
			reportChangeInfo.getMaxReportsList(1).removeMaxReportInfo(i);
		}

	}

	public void addMaxReportInfo(String reportName, String displayName, int returnSucess, String runTime, String returnDesc)
	{
		// Entries are only collected when report info was not fetched from the command client and
		// no license is registered.
		if (reportsLoaded) return;
		if (reportChangeInfo == null) return;
		if (reportChangeInfo.get_$MaxReportsListCount() <= 0) return;
		if (LicenseConfig.isRegistered()) return;
		MaxReportInfoTypeImpl maxReportInfo = new MaxReportInfoTypeImpl();
		maxReportInfo.setReportName(reportName);
		maxReportInfo.setDisplayName(displayName);
		maxReportInfo.setReturnSucess(returnSucess);

		BASE64Encoder base64 = new BASE64Encoder();
		// The description is stored Base64-encoded using the platform's default charset.
		returnDesc = base64.encodeBuffer(returnDesc.getBytes());
		maxReportInfo.setreturnDesc(returnDesc);

		maxReportInfo.setRunTime(runTime);
		reportChangeInfo.getMaxReportsList(1).setMaxReportInfo(maxReportInfo);
	}

	public String serializeReports()
	{
		ObjectCodec codec = new ObjectCodec();
		String base64String = codec.objectToCompressedBase64(reportChangeInfo);
		// Clearing after encoding means collected entries are written once and then dropped from
		// memory.
		clearMaxReportsList();
		return base64String;
	}

}
