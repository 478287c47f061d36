/*
 * Writes timestamped lines to System.out, which ReportLogFile may have redirected to a file. It
 * also exposes flags derived from the configured debug level.
 */
package com.calvitro.maxreports.log;

import java.text.DateFormat;

public class ReportLogger {

/*
* Short date with medium time in the default locale, e.g. "7/10/03 11:29:42 PM"
*/
private static java.text.DateFormat dateFormat = 
	DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

/**
 * Example with debugLevel 3: 3&1 is 1 and 3&3 is 3, so basic and detail are on, while 3&7 is 3,
 * not 7, so full is off.
 */
public static final boolean basicEnabled  = (ReportLogFile.debugLevel & ReportLogFile.levelBasic) == ReportLogFile.levelBasic;
public static final boolean detailEnabled = (ReportLogFile.debugLevel & ReportLogFile.levelDetail) == ReportLogFile.levelDetail;  
public static final boolean fullEnabled   = (ReportLogFile.debugLevel & ReportLogFile.levelFull) == ReportLogFile.levelFull;  


public static void log(String logMsg) {
	// Produces lines such as "MaxReports :7/10/03 11:29:42 PM:  message".
	logMsg = new String("MaxReports :" + dateFormat.format(new java.util.Date()) + "" + ":  " + logMsg);		
	printLine(logMsg, true);
}


private static void printLine(String msgP, boolean singleLineP) {
	if (singleLineP)
	   System.out.println(msgP);
	else
	   System.out.print(msgP);
}


public static java.io.PrintStream getOutStream(){
	return ReportLogFile.getStream();
}

}
