/*
 * Sends log output to a file. When the class first loads, it reads the debug level and log file
 * path from ReportInitPathFactory. If a path is set, openFile points System.out at that file;
 * otherwise stream is System.out. The values are read only once, so they must be in place before
 * first use.
 */
package com.calvitro.app.log;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogFileStream
{
    /**
     * Levels are nested bit masks: BASIC sets bit 0, DETAIL bits 0 and 1, FULL bits 0 to 2, so
     * each higher level includes the lower ones.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_BASIC = 1;
    public static final int LEVEL_DETAIL = 3;
    public static final int LEVEL_FULL = 7;
    public static int logLevel;
    private static String filePath;
    private static PrintStream stream;

    public static String getFilePath()
    {
        return filePath;
    }

    // Creates the file if needed and redirects System.out to it.
    private static PrintStream openFile(String path)
    {
        PrintStream previousOut;
        try
        {
            File file = new File(path);
            if(!file.exists())
            {
                FileOutputStream out = new FileOutputStream(path);
                out.close();
            }
        }
        catch(Exception e)
        {
            // When the file cannot be created, null is returned, stream stays null and System.out
            // is left unchanged.
            return null;
        }
        previousOut = System.out;
        try
        {
            // Opening without append truncates the file, so each class load starts an empty log.
            FileOutputStream fileOut = new FileOutputStream(path);
            PrintStream fileStream = new PrintStream(fileOut);
            System.setOut(fileStream);
            return fileStream;
        }
        catch(Exception e)
        {
        	System.setOut(previousOut);
            System.out.println(new StringBuffer().append("Error to Create File :").append(path).toString());
            return null;
        }
    }

    protected static PrintStream getStream()
    {
        return stream;
    }

    protected void finalize()
    {
        if(filePath != null)
            try
            {
                stream.close();
            }
            catch(Exception e)
            {
                System.out.println("Error to Close File!");
            }
    }

    static 
    {
        logLevel = ReportInitPathFactory.debugLevel;
        filePath = ReportInitPathFactory.debugLogFile;
        stream = filePath != null ? openFile(filePath) : System.out;
    }
}
