/*
 * Prints timestamped report messages to standard output and exposes three level flags computed
 * once from the LogOutput level bitmask.
 */
package com.calvitro.maxreport.log;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class ReportLogger {

	private static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

	public final static boolean levelOneEnabled = ((LogOutput.logLevel & 1) == 1);
	/**
	 * Each level needs all lower bits too: logLevel 3 enables levels one and two but not three,
	 * and logLevel 2 enables none.
	 */
	public final static boolean levelTwoEnabled = ((LogOutput.logLevel & 3) == 3);
	public final static boolean levelThreeEnabled = ((LogOutput.logLevel & 7) == 7);

	public static void printReport(String msg) {
		msg = new String("MaxReports :" + dateFormat.format(new Date()) + ":  " + msg);
		printText(msg, true);
	}

	private static void printText(String msg, boolean newLine) {
		if (newLine)
			System.out.println(msg);
		else
			System.out.print(msg);
	}

	public static PrintStream getOutputStream() {
		return LogOutput.getOutputStream();
	}

}
