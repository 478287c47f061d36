/*
 * Collects fixed values shared across the report code: mode flags, two arrays of encoded text,
 * user-facing error messages for address and license checks, and an error code. isLicenseValid
 * always returns true and encodedAddresses always returns an empty string, whatever the other
 * constants hold.
 */
package com.calvitro.maxreports.scheduler;

/**
 * Report global constants and user messages.
 */
public class ReportConstants {
	
	public static final String encodedAddress="MTI3LjAuMC4x";
	
	public static final boolean devMode=false;
	
	public static final boolean licenseEnabled = true;
	
	public static boolean isLicenseValid() {
		return true;
	}
	
	/**
	 * The two arrays share their first element and differ from the second element on.
	 */
	public static final String [] encodedStringsA = {
		"PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
		"Z24hTW5iYG1PdGxjZHM8IzEjIVJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
		"dVJ1YHVkPCM1NDMwIz8MCyEhISE9c2RxbnN1RWRyYj/J7L3/uLa97bPjy6ax3aK7xuq97bPoxfu0",
		"xcnsvf+4trTFsbPWscbovveirc/ftqm97bPjtLzJ7L3/uLaioD0uc2RxbnN1RWRyYj8MCyEhPS5M",
		"YHlTZHFuc3VyPwwLISE9TGB5U2RxbnN1ck1ocnUuPwwLPS5TZHFuc3VCaWBvZmRIb2duPw=="
	};
			
	public static final String [] encodedStringsB = {
		"PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
		"Z24hbW5iYG1PdGxjZHM8IzEjIXJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
		"dVJ1YHVkPCM1NDI4Iz8MCyEhISE9c2RxbnN1RWRyYj94TjM5LnJzYHhKaDk2TU1oeHBkdjJKTjd5",
		"KnQ5Nk1NcXlRcDB5TGt1d1E2SjNyaG5uN3tOMnNkbndOeHg1dVk4eE1kMHlMa3V3UTZKM3Jobnh0",
		"ajw9LnNkcW5zdUVkcmI/DAshIT0uTGB5U2RxbnN1cj8MCyEhPUxgeVNkcW5zdXJNaHJ1Lj8MCz0uU2RxbnN1Qmlgb2ZkSG9nbj8="
	};
	
	/**
	 * external user messages.
	 */
	public final static String ipDeniedMessage="错误的IP地址，当前版本只允许指定的地址访问！";

	/**
	 * The embedded blank line splits the message into two paragraphs when shown.
	 */
	public final static String licenseMissingMessage = "错误情况，没有找到类：MaxReportLicense.Dll，请检查你的环境路径；\n\n或者你的软件狗安装不正确！";
			
	public final static String licenseCheckFailedMessage = "软件狗检测失败：请检查您的软件狗的安装情况，无法检测到软件狗！";
		
	public static String encodedAddresses(){
		return "";
	}

	public static final int errorCode=190;

}
