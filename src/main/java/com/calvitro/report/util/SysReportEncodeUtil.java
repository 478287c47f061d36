package com.calvitro.report.util;

public class SysReportEncodeUtil {

	/**
	 * Does nothing; calling it only makes the JVM load and initialise this class.
	 */
	public static void init() {
	}
}
