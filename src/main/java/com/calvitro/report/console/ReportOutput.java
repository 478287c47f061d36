/*
 * Sets the log level and output stream from ReportInitPathFactory when the class initializes,
 * redirecting System.out to the log file if a path is set.
 */
package com.calvitro.report.console;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ReportOutput {
	public static final int LEVEL_OFF = 0x0000;
	public static final int LEVEL_BASIC = 0x0001;
	/**
	 * Levels are cumulative masks, so VERBOSE (0x0007) also passes the BASIC and DETAIL bit
	 * checks.
	 */
	public static final int LEVEL_DETAIL = 0x0003;
	public static final int LEVEL_VERBOSE = 0x0007;
	
	public static int level = ReportInitPathFactory.logLevel;
	
	private static String filePath = ReportInitPathFactory.logFilePath;
	public static String getFilePath() {
		return filePath;
	}
	
	
	/**
	 * Must follow filePath so that the path is already set when this runs.
	 */
	private static PrintStream stream = filePath==null?System.out:redirectOutput(filePath);
	/** Creates the file if needed and redirects System.out to it; returns null on failure. */
	private static PrintStream redirectOutput(String filePath) {
		try {
			File file = new File(filePath);
			if(!file.exists()){		
				FileOutputStream fos=new FileOutputStream(filePath);
				fos.close();
			}
		}
		catch (Exception e) {
			return null;
		}		
		PrintStream temp = System.out;
		try {
			// Opening without append truncates any existing file content.
			PrintStream ret = new PrintStream(new FileOutputStream(filePath));
			System.setOut(ret);
			return ret;
		} catch (Exception e) {
			System.setOut(temp);
			System.out.println("Error to Create File :"+filePath);
			return null;
		}
	}
	protected static PrintStream getStream() {
		return stream;
	}
	protected void finalize() {
		// Only a file stream is flushed; the console needs none.
		if (filePath != null) {
			try {
				stream.flush();
			} catch (Exception e) {
				System.out.println("Error to Close File!");
			}
		}
	}
	
	
	
}
