/*
 * Prints timestamped report messages to standard output and passes on the stream chosen by
 * ReportOutput. Its three enable flags are fixed once, when the class is initialized.
 */
package com.calvitro.report.console;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class ReportLogger {
	private static DateFormat dateFormat 
			= DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);
	
	/**
	 * Reading ReportOutput.level initializes ReportOutput first, so any redirection of System.out
	 * happens before write prints; e.g. level 0x0003 enables basic and detail but not verbose.
	 */
	public static final boolean basicLogEnabled = (ReportOutput.level & ReportOutput.LEVEL_BASIC) == ReportOutput.LEVEL_BASIC;
	public static final boolean detailLogEnabled = (ReportOutput.level & ReportOutput.LEVEL_DETAIL) == ReportOutput.LEVEL_DETAIL;
	public static final boolean verboseLogEnabled = (ReportOutput.level & ReportOutput.LEVEL_VERBOSE) == ReportOutput.LEVEL_VERBOSE; 
	
	public static void reportWithTimestamp(String message) {
		String str = new String("MaxReports :"+dateFormat.format(new Date())+":  "+message);
		write(str, true);
	}
	
	private static void write(String message, boolean newline) {
		if (newline)
			System.out.println(message);
		else
			System.out.print(message);
	}
	
	public static PrintStream getStream() {
		return ReportOutput.getStream();
	}
	
}
