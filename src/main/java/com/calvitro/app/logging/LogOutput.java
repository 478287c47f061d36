package com.calvitro.app.logging;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * <p>Title: sysreportApp</p>
 *
 * <p>Description: Holds the log level and the output stream of the log,
 * redirecting the system output to a file when a log path is set.</p>
 *
 */


public class LogOutput{

    /**
     * Levels are bit masks that each add one more low bit (1, 3, 7), so a higher level includes
     * every test ReportLog makes for a lower one.
     */
    public static final int LEVEL_OFF = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_MEDIUM = 3;
    public static final int LEVEL_HIGH = 7;
    /**
     * Log level
     */
    public static int level = ReportInitPathFactory.logLevel;

    /**
     * Path of the log file
     */
    private static String path = ReportInitPathFactory.logPath;
    /**
     * Must stay below path, because static fields initialize in textual order. When redirection
     * fails, out is null.
     */
    private static PrintStream out=(path==null)?System.out:redirectOutput(path);

    /**
     * Constructor
     */

    public LogOutput() {}

    /**
     * Getter: Path of the log file
     * @return String
     */
    public static String getPath(){
        return path;
    }
    /**
     * redirect Output to appoint path
     * @param path String
     * @return PrintStream
     */

    private static PrintStream redirectOutput(String path)
    {
        try
        {
            File output=new File(path);
            // Creating the file first means a path that cannot be created returns null before
            // System.out is touched.
            if (!output.exists())
            {
                FileOutputStream fstr=new FileOutputStream(path);
                fstr.close();
            }
        }
        catch (Exception ex)
        {
            return null;
        }
        // Kept so that System.out is restored if the PrintStream cannot be opened.
        PrintStream tstr=System.out;
        try
        {
            PrintStream str=new PrintStream(new FileOutputStream(path));
            System.setOut(str);
            return str;
        }
        catch (Exception ex1)
        {
            System.setOut(tstr);
            System.out.println("Error to Create File :"+path);
            return null;
        }
    }

    /**
     * Gettter Protected:System Output Stream
     * @return PrintStream
     */
    protected static PrintStream getOut(){
        return out;
    }

    /**
     * Close the system output stream
     */
    protected void finalize()
    {
        // Closes only a redirected stream, never the console.
        if (path!=null)
        {
            try
            {
                out.close();
            }
            catch (Exception ex)
            {
                System.out.println("Error to Close File!");
            }
        }
    }

}
