/*
 * Redirects System.out to a file as soon as the class loads: the static stream is opened on
 * outputPath, unless that path is null, in which case the current System.out is kept. Mode and
 * path defaults come from ReportInitPathFactory, and the FLAG values are bit masks tested against
 * mode by TimestampedLogger.
 */
package com.calvitro.core.logging;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 *将输出信息修改成指定路径
 */
public class ConsoleRedirect {

	public ConsoleRedirect() {

	}

	public static final int FLAG_NONE = 0;

	public static final int FLAG_BASIC = 1;

	public static final int FLAG_EXTENDED = 3;

	public static final int FLAG_FULL = 7;

	public static int mode = ReportInitPathFactory.DEFAULT_MODE;

	private static String outputPath = ReportInitPathFactory.DEFAULT_OUTPUT_PATH;

	public static String getOutputPath() {
		return outputPath;
	}

	/**
	 * Creates the file if absent, then opens it for overwrite and installs it as System.out; if
	 * either step fails it returns null, and a failed open restores the previous System.out before
	 * reporting the error.
	 */
	private static PrintStream openFile(String fName) {
		try {
			File file = new File(fName);
			if (!file.exists()) {
				FileOutputStream fos = new FileOutputStream(fName);
				fos.close();
			}
		} catch (Exception e) {
			return null;
		}

		PrintStream tmp = System.out;
		try {
			PrintStream file = new PrintStream(new FileOutputStream(fName));
			System.setOut(file);
			return file;
		} catch (Exception e) {
			System.setOut(tmp);
			System.out.println("Error to Create File :" + fName);
			return null;
		}
	}

	/**
	 * Static initializers run in textual order, so this must stay after outputPath to see its
	 * assigned value.
	 */
	private static PrintStream stream = (outputPath == null) ? System.out
			: openFile(outputPath);

	protected static PrintStream getStream() {
		return stream;
	}

	/**
	 * Closes the class-wide stream when a path was configured; close failures are reported on
	 * System.out.
	 */
	protected void finalize() {
		if (outputPath != null) {
			try {
				stream.close();

			} catch (Exception e) {
				System.out.println("Error to Close File!");
			}

		}
	}

}
