package com.calvitro.app.data;

import com.calvitro.app.log.ReportLog;
import com.calvitro.app.report.SubmitDataReader;
import com.calvitro.app.report.ReportListProvider;
import com.calvitro.app.util.xml.ObjectCodec;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.report.ReportSubmitDataUserExpand;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportSubmitFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.InputStream;

/**
 * Call loadSubmitData before start. When parsing fails, submitDataImpl stays null and run hands
 * null to SubmitDataReader.
 */
public class ReportUploadThread extends Thread {
	private ReportSubmitDataImpl submitDataImpl = null;

	public void loadSubmitData(InputStream reportSubmitData) {
		ObjectCodec objCodec = new ObjectCodec();
		try {
			this.submitDataImpl = (ReportSubmitDataImpl) objCodec.readObject(
					reportSubmitData, "com.calvitro.engine.control.autoclass");
		} catch (Exception error) {
			this.submitDataImpl = null;
		}
	}

	/**
	 * Creates the class named by submitDataExpandClassName through its no-arg constructor. If that
	 * class is not a ReportSubmitDataUserExpand, run returns silently. Errors are always logged,
	 * unlike the class-name message, which needs highLevelEnabled.
	 */
	public void run() {
		// Create new SubmitDataReader instance
		SysReportSubmitFace SubmitData = new SubmitDataReader(this.submitDataImpl);
		// init report submit user expand
		ReportSubmitDataUserExpand SubmitDataUserExpand = null;
		try {
			// get the user expand class
			String expandClassName = ReportInitPathFactory.submitDataExpandClassName;
			if (ReportLog.highLevelEnabled) {
				ReportLog.logReport(new StringBuffer().append(
						"Accessorial class of report submit data:").append(
						expandClassName).toString());
			}
			// class for name
			Class reportSubmitClass = Class
					.forName(expandClassName);
			// create sys report user expand
			Object expandClass = reportSubmitClass.newInstance();
			// check the class is ex ReportSubmitDataUserExpand.
			if (expandClass instanceof ReportSubmitDataUserExpand) {
				// get the instance
				SubmitDataUserExpand = (ReportSubmitDataUserExpand) expandClass;
			}
			// check
			if (SubmitDataUserExpand == null)
				return;
			// set submit data
			SubmitDataUserExpand.SubmitData = SubmitData;
			// create report list provider
			ReportListProvider reportListProvider = new ReportListProvider();
			// The report is looked up by the submitted report name before the submit runs.
			SysReportInfo sysReportInfo = reportListProvider
					.getMaxReport(SubmitData.getSubmitReportName());
			// Set report object
			SubmitDataUserExpand.SubmitReport = sysReportInfo;
			// Run submit data
			SubmitDataUserExpand.DoReportSubmitData();
		} catch (Exception ex) {
			// logging
			ReportLog.logReport(new StringBuffer().append(
					"Accessorial class of report submit data error:").append(ex)
					.toString());
		}
	}

}
