/*
 * Chooses the output stream for internal logging once, when the class loads, from a debug level
 * and file name copied from ReportInitPathFactory. With no file name it uses System.out. Otherwise
 * openLogFile opens the file and installs it as System.out, so later System.out output goes to the
 * file. getStream hands the chosen stream to ReportLogger.
 */
package com.calvitro.maxreports.log;

import com.calvitro.report.util.ReportInitPathFactory;

public class ReportLogFile {
	
	
/**
 * The levels nest as bit masks, each containing the lower ones: Basic 1, Detail 3, Full 7.
 */
public final static int levelNone   = 0x00000000;
public final static int levelBasic  = 0x00000001;
public final static int levelDetail = 0x00000003;
public final static int levelFull   = 0x00000007;	

public static int debugLevel = ReportInitPathFactory.debugLevel; // For Maxreports internal log
private static String logFileName = ReportInitPathFactory.debugFileName;
/**
 * Static fields initialise in textual order, so logFileName is already set here; a failed open
 * leaves the stream null.
 */
private static java.io.PrintStream logStream=(logFileName == null)?System.out:openLogFile(logFileName);

public static String getLogFileName() {
	return logFileName;
}

private static java.io.PrintStream openLogFile(String logFileNameP) {
	try{
		java.io.File tmpF = new java.io.File(logFileNameP);
		if (! tmpF.exists()) {
			java.io.FileOutputStream aFos = new java.io.FileOutputStream(logFileNameP);
			aFos.close();
		}
	}
	catch (Exception ee) {
		// If the file cannot be created, System.out is left unchanged.
		return null;
	}
	
	java.io.PrintStream oldPs = java.lang.System.out;
	try {
		// Opening without append truncates any earlier log content.
		java.io.FileOutputStream fos = new java.io.FileOutputStream(logFileNameP);
		java.io.PrintStream  ps = new java.io.PrintStream(fos);
		java.lang.System.setOut(ps);
		return ps;
	}
	catch (Exception e) {
		java.lang.System.setOut(oldPs);
		java.lang.System.out.println("Error to Create File :" + logFileNameP);
		return null;
	}
}


protected static java.io.PrintStream getStream() {
	return logStream;
}


protected void finalize() {
    if (logFileName != null) {
       try {
          logStream.close();
       }
       catch (Exception e) {
         java.lang.System.out.println("Error to Close File!");
       }
    }
}


}
