package com.calvitro.maxreport.project;

public class StringUtil {

	/**
	 * Delegates to TextFileUtil.replaceAll, so that method's rules for null or empty input apply
	 * here.
	 */
	public static String replace(String s, String search, String replacement) {
		return TextFileUtil.replaceAll(s, search, replacement);
	}
}
