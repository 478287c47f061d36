/*
 * Formats report messages with a fixed prefix and a short-date, medium-time stamp, then prints
 * them to System.out, which OutputRedirect may already have pointed at the log file.
 */
package com.calvitro.engine.log;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class ReportLogger {

	private static DateFormat dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.MEDIUM);

	/**
	 * Reading OutputRedirect.logMode loads OutputRedirect first. With mode 3, basic and verbose
	 * are true but full is false, because 3 & 7 is 3.
	 */
	public static final boolean isBasicEnabled = (OutputRedirect.logMode & OutputRedirect.LOG_CONSOLE) == OutputRedirect.LOG_CONSOLE;

	public static final boolean isVerboseEnabled = (OutputRedirect.logMode & OutputRedirect.LOG_FILE) == OutputRedirect.LOG_FILE;
	
	public static final boolean isFullEnabled = (OutputRedirect.logMode & OutputRedirect.LOG_ALL) == OutputRedirect.LOG_ALL;

	public static void writeReport(String msg) {
		msg = new String(new StringBuffer().append("MaxReports :").append(dateFormat.format(new Date())).append(":  ")
				.append(msg).toString());
		writeLine(msg, true);
	}

	private static void writeLine(String msg, boolean eol) {
		if (!eol)
			System.out.print(msg);

		else
			System.out.println(msg);
	}

	public static PrintStream getLogStream() {
		return OutputRedirect.getLogStream();
	}
}
