/*
 * Writes timestamped messages to System.out and exposes error, warn and debug flags, each derived
 * once from the ConsoleRedirect level.
 */
package com.calvitro.maxreports.output;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class ReportLog {

    private static DateFormat dFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.MEDIUM);

    public static final boolean errorEnabled;
    public static final boolean warnEnabled;
    public static final boolean debugEnabled;

    static {
        // Reading the non-constant ConsoleRedirect.level initializes ConsoleRedirect first, so any
        // file redirect is in place before logging starts. A flag is set only when all of its mask
        // bits are present: level 0x03 enables error and warn, but 0x03 & 0x07 is 0x03, so debug
        // stays off.
        errorEnabled = (ConsoleRedirect.level & ConsoleRedirect.levelError) == ConsoleRedirect.levelError;
        warnEnabled = (ConsoleRedirect.level & ConsoleRedirect.levelWarn) == ConsoleRedirect.levelWarn;
        debugEnabled = (ConsoleRedirect.level & ConsoleRedirect.levelDebug) == ConsoleRedirect.levelDebug;
    }

    public ReportLog() {
    }

    public static void logMessage(String msg) {
        msg = "MaxReports :" + dFormat.format(new Date()) + ":  " + msg;
        write(msg, true);
    }

    private static void write(String msg, boolean flg) {
        if (flg) {
            System.out.println(msg);
        } else {
            System.out.print(msg);
        }
    }

    public static PrintStream getStream() {
        return ConsoleRedirect.getLogStream();
    }
}
