/*
 * Writes timestamped messages to System.out. Reading ConsoleRedirect.mode, a non-final field,
 * initializes ConsoleRedirect first, so System.out is already redirected to its file when that
 * setup succeeds.
 */
package com.calvitro.core.logging;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 *日志记录
 */
public class TimestampedLogger {
    private static DateFormat dateFormat
         = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    /**
     * A flag is true only when all bits of its mask are set; mode 3 makes basic and extended true
     * but full false, since 3 & 7 is 3.
     */
    public static final boolean basicEnabled =
        (ConsoleRedirect.mode & ConsoleRedirect.FLAG_BASIC) == ConsoleRedirect.FLAG_BASIC;
    public static final boolean extendedEnabled =
        (ConsoleRedirect.mode & ConsoleRedirect.FLAG_EXTENDED) == ConsoleRedirect.FLAG_EXTENDED;
    public static final boolean fullEnabled =
        (ConsoleRedirect.mode & ConsoleRedirect.FLAG_FULL) == ConsoleRedirect.FLAG_FULL;

    /**
     * Prefixes a fixed label and the current time, formatted as short date and medium time in the
     * default locale.
     */
    public static void log(String msg) {
        msg = new String("MaxReports :" + dateFormat.format(new Date()) + ":  " + msg);
        write(msg, true);
    }

    /**
     * log always passes true, so each message ends with a line break.
     */
    private static void write(String text, boolean addNewLine) {
        if (addNewLine) {
        	//把输出结果打印在控制台
        	System.out.println(text);
        } else {
        	System.out.print(text);
        }
    }
	public static PrintStream getStream() {

		return ConsoleRedirect.getStream();
	}
}
