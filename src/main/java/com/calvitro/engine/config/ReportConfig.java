/*
 * Holds report engine settings, read from a properties file into a lazily created singleton.
 * getInstance creates the instance and runs SysReportEncodeUtil.initialize only on first use. init
 * must then be called, after the static pathPrefix and propertiesPath are set, to load the file.
 * Missing or unparsable values fall back to defaults, and the getters return what was last loaded.
 */
package com.calvitro.engine.config;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ReportConfig implements ReportInitPathFace {
    /**
     * Created on the first getInstance call; because the getter is synchronized, two threads
     * cannot both create it.
     */
    private static ReportConfig instance;

    /**
     * Joined by plain concatenation in loadProperties, so pathPrefix must end with any separator
     * it needs: /opt/app/ plus conf/report.properties gives /opt/app/conf/report.properties.
     */
    public static String pathPrefix = null;
    public static String propertiesPath = null;


    private String reportHome = null;
    private int reportHomeType = 0;

    private String sysReportProjectName = null;

    private String dbConnectionClassName = null;
    private String sysReportViewVer = null;
    private String sysReportEngineExpand = null;

    private String sysReportSubmitExpand = null;
    private int reportDebugLevel = 0;
    private String reportDebugFileName = null;
    private String reportSqlEncode = null;
    private String reportResultSetEncode = null;
    private boolean unusedFlag = false;
    private String reportTools = null;
    private int reportQueryTimeOut = 0;
    private String reportServerEncode = null;
    private boolean maxReportsMultiProjects = false;

    public static synchronized ReportConfig getInstance() {
        if (instance == null) {
            instance = new ReportConfig();
            SysReportEncodeUtil.initialize();
        }
        return instance;
    }

    /**
     * 初始化的函数
     */
    public void init() {
        // init ignores the value loadProperties returns. Calling init again re-reads the file and
        // overwrites every loaded field.
        loadProperties();
    }

    // 读取报表配置文件，路径为 pathPrefix + propertiesPath
    private String loadProperties() {
        InputStream file = null;
        Properties pp = new Properties();
        String filePath = propertiesPath;

        if (pathPrefix != null && pathPrefix.length() > 0) {
            filePath = pathPrefix + filePath;
        }
        // Any failure opening or reading the file, a null path included, is printed and swallowed.
        // pp then stays empty, and every setting below takes its default.
        try {
            file = new FileInputStream(filePath);
            pp.load(file);
        } catch (Exception ex) {
            System.err.println("Read report files path error,please check it!");
            ex.printStackTrace();
        } finally {
            // The stream is closed whether or not loading succeeded, and errors from closing it
            // are ignored.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
            }
        }

        if (pp != null) {
            // A missing key gives null, which parseInt rejects, so the field becomes 0;
            // non-numeric text such as abc also gives 0.
            String str_handle = pp.getProperty("REPORT_HOME_TYPE");
            try {
                reportHomeType = Integer.parseInt(str_handle);
            } catch (Exception ex) {
                reportHomeType = 0;
            }

            str_handle = pp.getProperty("REPORT_DEBUG_LEVEL");
            try {
                reportDebugLevel = Integer.parseInt(str_handle);
            } catch (Exception ex) {
                reportDebugLevel = 0;
            }

            // A negative timeout such as -5 is clamped to 0, the same value used when the key is
            // missing or invalid.
            str_handle = pp.getProperty("REPORT_QUERY_TIMEOUT");
            try {
                reportQueryTimeOut = Integer.parseInt(str_handle);
                if (reportQueryTimeOut < 0) {
                    reportQueryTimeOut = 0;
                }
            } catch (Exception ex) {
                reportQueryTimeOut = 0;
            }

            // String settings are stored as read and stay null when their key is absent.
            reportHome = pp.getProperty("REPORT_HOME");
            sysReportProjectName = pp.getProperty("REPORTPROJECT_NAME");
            dbConnectionClassName = pp.getProperty("DBCONN_CLASS");
            sysReportViewVer = pp.getProperty("MAX_REPORTVIEWER_VERSION");
            sysReportEngineExpand = pp.getProperty("REPORTENGINE_EXPAND");
            sysReportSubmitExpand = pp.getProperty("REPORTSUBMIT_EXPAND");
            reportDebugFileName = pp.getProperty("REPORT_DEBUG_LOGFILE");
            reportSqlEncode = pp.getProperty("REPORT_SQL_ENCODE");
            reportResultSetEncode = pp.getProperty("REPORT_RESULTSET_ENCODE");
            reportTools = pp.getProperty("REPORT_TOOLS");
            String maxReportsMultiProjectsStr = pp.getProperty("MULTI_PROJECTS");
            // Boolean.valueOf gives true only for true in any letter case, so yes, 1, or a missing
            // or empty value all give false.
            if (maxReportsMultiProjectsStr == null || maxReportsMultiProjectsStr.length() == 0) {
                maxReportsMultiProjectsStr = "False";
            }
            maxReportsMultiProjects = Boolean.valueOf(maxReportsMultiProjectsStr);

            reportServerEncode = pp.getProperty("REPORT_SERVER_ENCODE");
        }
        // Returns the loaded REPORT_HOME value, which init does not use.
        return this.reportHome;
    }

    public int getReportHomeType() {
        return reportHomeType;
    }

    public String getReportHome() {
        return reportHome;
    }

    public String getSysReportProjectName() {
        return this.sysReportProjectName;
    }

    public String GetDbConnectionClassName() {
        return this.dbConnectionClassName;
    }

    public String getSysReportViewVer() {
        return sysReportViewVer;
    }

    public String getSysReportEngineExpand() {
        return sysReportEngineExpand;
    }

    public String getSysReportSubmitExpand() {
        return sysReportSubmitExpand;
    }

    public int getReportDebugLevel() {
        return reportDebugLevel;
    }

    public String getReportDebugFileName() {
        return reportDebugFileName;
    }

    public String getReportSqlEncode() {
        return reportSqlEncode;
    }

    public String getReportResultSetEncode() {
        return reportResultSetEncode;
    }

    public boolean isMaxReportsMultiProjects() {
        return maxReportsMultiProjects;
    }

    public String getReportTools() {
        // A missing REPORT_TOOLS value is replaced by an empty string and stored, so this getter
        // never returns null.
        if (reportTools == null) {
            reportTools = "";
        }
        return reportTools;
    }

    public int getReportQueryTimeOut() {
        return reportQueryTimeOut;
    }

    public String getReportServerEncode() {
        return reportServerEncode;
    }

}
