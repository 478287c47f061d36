/*
 * Reads submitted report data from a Base64-encoded stream and hands it to a configurable handler
 * class. load must run first, because run wraps whatever load stored in a SubmitDataAdapter, and
 * that value is null after a failed read.
 */
package com.calvitro.reports.model;

import com.calvitro.maxreports.log.ReportLogger;
import com.calvitro.report.loader.xml.Base64ObjectCodec;
import com.calvitro.maxreports.service.MaxReportsList;
import com.calvitro.maxreports.service.SubmitDataAdapter;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.report.ReportSubmitDataUserExpand;
import com.calvitro.report.SysReportSubmitFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.InputStream;

public class ReportSubmitLoader
{
	private ReportSubmitDataImpl submitData = null;

	public void load(InputStream inputStream)
	{
		Base64ObjectCodec codec = new Base64ObjectCodec();
		try
		{
			// Types are resolved in the engine's generated class package; any read or cast error
			// leaves submitData null.
			submitData = (ReportSubmitDataImpl)
				codec.readStream(inputStream, "com.calvitro.engine.control.autoclass");
		}
		catch(Exception e)
		{
			submitData = null;
		}
	}

	public void run()
	{
		// submitData here still refers to the field, because the local variable of the same name
		// is declared on the next line.
		SysReportSubmitFace report = new SubmitDataAdapter(submitData);
		ReportSubmitDataUserExpand submitData = null;

		try
		{
			String className = ReportInitPathFactory.submitDataExpandClass;
			if( ReportLogger.fullEnabled )
			{
				ReportLogger.logMessage(
					"Accessorial class of report submit data:"
					+ className );
			}
			Class _class = Class.forName( className );
			// The handler is created through its no-argument constructor; a class that is not a
			// ReportSubmitDataUserExpand makes run return without doing anything.
			Object object = _class.newInstance();
			if( object instanceof ReportSubmitDataUserExpand )
			{
				submitData = (ReportSubmitDataUserExpand) object;
			}

			if( submitData == null )
				return;

			submitData.SubmitData = report;
			MaxReportsList list = new MaxReportsList();
			// The handler receives the adapter and the report named in the submitted data before
			// DoReportSubmitData is called; any exception is only logged.
			submitData.SubmitReport = list.getMaxReport(report.getSubmitReportName());
			submitData.DoReportSubmitData();
		}
		catch(Exception e)
		{
			ReportLogger.logMessage(
				"Accessorial class of report submit data error:" + e);
		}
	}
}
