package com.calvitro.app.logging;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * <p>Title: Logger for the Report Artifact</p>
 *
 * <p>Description: Writes messages to the system output, prepended with
 * a prefix and a timestamp.</p>
 *
 */

public class ReportLog{
    /**
     * Default DateFormat used for the logging. Is used when writing the timestamp onto the logs.
     */
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat
        .SHORT, DateFormat.MEDIUM);

    //low bit must set
    public static final boolean lowBitSet = (LogOutput.level & 1) == 1;
    /**
     * These flags are read once at class load, so later changes to LogOutput.level have no effect.
     * For example, level 3 gives lowBitSet and twoLowBitsSet true but threeLowBitsSet false.
     */
    public static final boolean twoLowBitsSet = (LogOutput.level & 3) == 3;
    public static final boolean threeLowBitsSet = (LogOutput.level & 7) == 7;

    /**
     * Log Message
     * @param message String
     */
    public static void logMessage(String message) {
        // Produces "MaxReports :<short date> <medium time>:  message".
        message = new String("MaxReports :" + dateFormat.format(new Date()) +
                             ":  " + message);

        write(message, true);
    }

    /**
     * Write Message to the system output
     * @param message String
     * @param newLine boolean
     */
    private static void write(String message, boolean newLine) {
        if (newLine){
            // Reading LogOutput.level above loads LogOutput first, so any file redirection is
            // already in place here.
            System.out.println(message);
        }
        else{
            System.out.print(message);
        }
    }

    /**
     * Getter:System Output Stream
     * @return PrintStream
     */
    public static PrintStream getOutput(){
        return LogOutput.getOut();
    }
}
