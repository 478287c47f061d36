/*
 * Writes time-stamped report messages to System.out, which LogFileStream may have redirected to a
 * file, and exposes level flags derived from its logLevel.
 */
package com.calvitro.app.log;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class ReportLog
{
    private static DateFormat dateFormat;
    public static final boolean lowLevelEnabled;
    public static final boolean midLevelEnabled;
    public static final boolean highLevelEnabled;

    static
    {
        // Arguments 3 and 2 are the SHORT date style and the MEDIUM time style.
        dateFormat = DateFormat.getDateTimeInstance(3, 2);
        // A flag is true only when every bit of its mask is set; for logLevel 3, low and mid are
        // true and high is false.
        lowLevelEnabled = (LogFileStream.logLevel & 1) == 1;
        midLevelEnabled = (LogFileStream.logLevel & 3) == 3;
        highLevelEnabled = (LogFileStream.logLevel & 7) == 7;
    }

    public static void logReport(String message)
    {
        message = new String(new StringBuffer().append("MaxReports :").append(dateFormat.format(new Date())).append(":  ").append(message).toString());
        print(message, true);
    }

    private static void print(String message, boolean newLine)
    {
        if(newLine)
            System.out.println(message);
        else
            System.out.print(message);
    }

    public static PrintStream getStream()
    {
        return LogFileStream.getStream();
    }
}
