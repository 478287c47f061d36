/*
 * When the class is first initialized, it reads the log level and an optional log file path from
 * ReportInitPathFactory. If a path is given, it points System.out at that file so later console
 * output lands there. The stream in use is handed out through getLogStream.
 */
package com.calvitro.maxreports.output;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ConsoleRedirect {
    /**
     * Levels are bit masks, and each wider level contains the bits of the narrower ones: 0x01,
     * 0x03, 0x07.
     */
    public static final int levelNone = 0x00;
    public static final int levelError = 0x01;
    public static final int levelWarn = 0x03;
    public static final int levelDebug = 0x07;
    public static int level = levelNone;
    private static String logFilePath = null;
    private static PrintStream logStream;

    static {
        level = ReportInitPathFactory.logLevel;

        logFilePath = ReportInitPathFactory.logFile;

        // Without a path, output stays on the current System.out; a failed open leaves the stream
        // null.
        logStream = (logFilePath == null) ? System.out : openLogFile(logFilePath);

    }

    public static String getLogFilePath() {
        return logFilePath;
    }

    // Creates the log file if needed and redirects System.out into it
    private static PrintStream openLogFile(String sLogFile) {
        try {
            File logFile = new File(sLogFile);
            if (!logFile.exists()) {
                FileOutputStream fos = new FileOutputStream(sLogFile);
                fos.close();
            }
        } catch (Exception e) {
            return null;
        }

        PrintStream defaultOut = System.out;
        try {
            // Opened without append, so the file starts empty and each run replaces the earlier
            // log content.
            PrintStream out = new PrintStream(new FileOutputStream(sLogFile));
            System.setOut(out);
            return out;
        } catch (Exception e) {
            // Restores the original output so the error message below still reaches the console.
            System.setOut(defaultOut);
            System.out.println("Error to Create File :" + sLogFile);
            return null;
        }
    }

    protected static PrintStream getLogStream() {
        return logStream;
    }

    protected void finalize() {
        if (logFilePath != null) {
            try {
                logStream.close();
            } catch (Exception e) {
                System.out.println("Error to Close File!");
            }
        }
    }

}
