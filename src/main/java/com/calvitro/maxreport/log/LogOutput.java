/*
 * Sends report log output either to standard output or to a file, chosen once when the class loads
 * from the level and path in ReportInitPathFactory. When a path is set, the file is opened and
 * System.out is redirected to it, and subclasses reach the stream through getOutputStream.
 */
package com.calvitro.maxreport.log;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogOutput {

	public static final int LEVEL_NONE = 0;

	public static final int LEVEL_LOW = 1;

	/**
	 * Each level's bits contain the lower ones, so 7 covers the bits of 3 and 1.
	 */
	public static final int LEVEL_MEDIUM = 3;

	public static final int LEVEL_HIGH = 7;

	public static int logLevel = ReportInitPathFactory.logLevel;

	private static String logFilePath = ReportInitPathFactory.logFilePath;

	/**
	 * Stays null when the file cannot be created or opened.
	 */
	private static PrintStream outputStream = (logFilePath == null) ? System.out : openLogFile(logFilePath);

	public static String getLogFilePath() {
		return LogOutput.logFilePath;
	}

	private static PrintStream openLogFile(String logFile) {

		try {

			File f = new File(logFile);
			if (!f.exists()) {
				FileOutputStream o = new FileOutputStream(logFile);
				o.close();
			}

		}
		catch (Exception ex) {
			return null;
		}

		PrintStream oldStream = System.out;
		try {
			// Opening without append truncates an existing file.
			PrintStream newStream = new PrintStream(new FileOutputStream(logFile));
			System.setOut(newStream);
			return newStream;
		}
		catch (Exception ex2) {
			System.setOut(oldStream);
			System.out.println("Error to Create File :" + logFile);
			return null;
		}

	}

	protected static PrintStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Closes the shared static stream whenever any instance is finalized.
	 */
	protected void finalize() {
		if (logFilePath != null) {
			try {
				outputStream.close();
			}
			catch (Exception ex) {
				System.out.println("Error to Close File!");
			}
		}
	}

}
