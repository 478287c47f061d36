package com.calvitro.report.command2;

import com.calvitro.designer.command2.ReportWrapper;
import com.calvitro.app.logging.ReportLog;

/**
 * Thread that runs a single report automatically
 */
public class ReportAutoRun extends Thread
{

    private ReportWrapper report = null;
    private String fileSuffix = ".yhd";
    Object lock = new Object ();

    public ReportAutoRun ( ReportWrapper aReport )
    {
        report = aReport;
    }

    /**
     * Run the report and output its encoded data; errors are logged.
     */
    public void run ()
    {
        ReportEngine engine = new ReportEngine ( 1 );
        if ( report == null ) return;
        // The report name is passed to the engine unchanged as its file name.
        String aFileName = report.getReportName ();
        engine.insertReport ( aFileName );
        // Only outEncodeData is guarded. An exception from insertReport ends the thread without
        // this log entry.
        try
        {
            engine.outEncodeData ();
        }

        catch ( Exception e )
        {
            ReportLog.logMessage ( "Autorun report " + report.getReportName () + " error:" + e );
        }


    }
}
