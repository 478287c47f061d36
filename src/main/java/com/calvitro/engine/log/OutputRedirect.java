/*
 * Reads the log mode and the log file path from ReportInitPathFactory when the class loads. If a
 * path is set, it points System.out at that file, so every later println lands there. The mode
 * constants are cumulative bit masks that ReportLogger reads.
 */
package com.calvitro.engine.log;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class OutputRedirect {

	public static final int LOG_OFF = 0;

	public static final int LOG_CONSOLE = 1;

	/**
	 * Includes the console bit: LOG_FILE is 3 and LOG_ALL is 7.
	 */
	public static final int LOG_FILE = 2 | LOG_CONSOLE;

	public static final int LOG_ALL = 4 | LOG_FILE;

	public static int logMode = ReportInitPathFactory.logMode;

	private static String logFilePath = ReportInitPathFactory.logFilePath;
	public static String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * Must stay below logFilePath, because static fields initialize in textual order. Falls back
	 * to System.out when no path is set, and is null when opening the file fails.
	 */
	private static PrintStream logStream = (logFilePath == null) ? System.out
			: openLogStream(logFilePath);


	private static PrintStream openLogStream(String filePath) {
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				FileOutputStream fos = new FileOutputStream(filePath);
				fos.close();
			}
		} catch (Exception e) {
			return null;
		}

		PrintStream systemOutputStream = System.out;
		PrintStream newStream = null;
		try {
			newStream = new PrintStream(new FileOutputStream(filePath));
			System.setOut(newStream);
		} catch (Exception ex) {
			System.setOut(systemOutputStream);
			System.out.println(new StringBuffer().append("Error to Create File :").append(filePath).toString());
			return null;
		}
		return newStream;
	}

	protected static PrintStream getLogStream() {
		return logStream;
	}
	
	protected void finalize()
	{
		if (logFilePath != null) {
			try {
				logStream.close();
			} catch (Exception ex) {
				System.out.println("Error to Close File!");
			}
		}
	}
}
