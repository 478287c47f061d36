/*
 * Reads a serialized report-submission object from a stream and passes it to an extension class
 * whose name comes from configuration. load must be called before run; a read failure silently
 * leaves the field null. run creates the extension by reflection, which needs a public no-argument
 * constructor. When the instance is a ReportSubmitDataUserExpand, run gives it the submission and
 * the report found under the submission's report name, then calls DoReportSubmitData.
 */
package com.calvitro.Oo0O0oo0Oo000oOooo0Oo0.reports;

import com.calvitro.report.console.ReportLogger;
import com.calvitro.report.command.MaxReportsList;
import com.calvitro.report.command.ReportSubmitData;
import com.calvitro.report.crypto.ObjectCodec;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.report.ReportSubmitDataUserExpand;
import com.calvitro.report.SysReportSubmitFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.InputStream;

public class ReportRunner {
	private ReportSubmitDataImpl reportSubmitDataImpl = null;

	public void load(InputStream source) {
		ObjectCodec objectCodec = new ObjectCodec();

		try {
			reportSubmitDataImpl = (ReportSubmitDataImpl) objectCodec.readObject(source, "com.calvitro.engine.control.autoclass");
		} catch (Exception e) {
			reportSubmitDataImpl = null;
		}
	}

	public void run() {
		SysReportSubmitFace SubmitData = new ReportSubmitData(reportSubmitDataImpl);

		ReportSubmitDataUserExpand userExpand = null;

		try {
			String className = ReportInitPathFactory.submitDataExpandClass;

			if (ReportLogger.verboseLogEnabled) {
				ReportLogger.reportWithTimestamp(
						new StringBuffer()
								.append("Accessorial class of report submit data:")
								.append(className)
								.toString()
				);
			}

			// A failure from here through the extension's own processing is caught below and
			// always logged with a timestamp, whatever the verbose setting.
			Class oldClass = Class.forName(className);

			Object object = oldClass.newInstance();

			if (object instanceof ReportSubmitDataUserExpand) {
				userExpand = (ReportSubmitDataUserExpand) object;
			}

			// An instance of any other type ends run silently, with no log entry.
			if (userExpand == null) {
				return;
			}

			userExpand.SubmitData = SubmitData;

			MaxReportsList maxReportsList = new MaxReportsList();
			// The report is looked up by the submission's report name in a new MaxReportsList, and
			// both fields are set before DoReportSubmitData is called.
			userExpand.SubmitReport = maxReportsList.getMaxReport(SubmitData.getSubmitReportName());

			userExpand.DoReportSubmitData();
		} catch (Exception e) {
			ReportLogger.reportWithTimestamp(
					new StringBuffer()
							.append("Accessorial class of report submit data error:")
							.append(e)
							.toString()
			);
		}
	}

}
