/*
 * Holds report settings read from a properties file and exposes them through a lazily created
 * singleton. Callers must set the static servletContext and configPath before init(), because the
 * file is read through servletContext.getResourceAsStream(configPath). Until init has run, the
 * getters return null, 0 or false. A failed read is printed to stderr and leaves the Properties
 * empty, so every string setting comes back null, numeric ones 0 and the multi-project flag false.
 */
package com.calvitro.report.config;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ReportConfig implements ReportInitPathFace {

    /**
     * servlet上下文
     */
    public static ServletContext servletContext = null;

    /**
     * 报表配置文件的路径
     */
    public static String configPath = null;


    /**
     * 实例
     */
    private static ReportConfig instance = null;

    /**
     * 报表的根目录
     */
    private String reportHome = null;

    /**
     * 报表根目录类型
     */
    private int reportHomeType = 0;

    /**
     * 报表工程名
     */
    private String projectName = null;

    /**
     * 数据库连接类
     */
    private String dbConnClassName = null;

    /**
     * 最大可用版本
     */
    private String maxViewerVersion = null;

    /**
     * 报表引擎扩展类
     */
    private String engineExpand = null;

    /**
     * 报表提交扩展类
     */
    private String submitExpand = null;

    /**
     * 调试级别
     */
    private int debugLevel = 0;

    /**
     * 调试日志文件名
     */
    private String debugLogFile = null;

    /**
     * sql编码格式
     */
    private String sqlEncode = null;

    /**
     * 报表结果集编码格式
     */
    private String resultSetEncode = null;

    /**
     * 报表是否支持多项目
     */
    private boolean maxReportsMultiProjects = false;

    /**
     * 工具组件
     */
    private String tools = null;

    /**
     * 装载标志
     */
    private boolean loaded = false;

    /**
     * 获得单例
     * @return ReportConfig 单例
     */
    public static synchronized ReportConfig getInstance() {
        // Creates the instance on the first call only. The method is synchronized so concurrent
        // first calls build a single instance, and checkEncode runs just once, alongside that
        // creation.
        if (instance == null) {
            instance = new ReportConfig();
            SysReportEncodeUtil.checkEncode();
        }
        return instance;
    }

    /**
     * 初始化调入报表配置信息
     */
    public void init() {
        // May be called again to reread the file; each call reassigns every setting the getters
        // return.
        loadConfig();
    }

    /**
     * 调入报表配置信息
     */
    private String loadConfig() {
        InputStream inStream = null;
        Properties pro = new Properties();
        try {
            inStream = servletContext.getResourceAsStream(configPath);
            pro.load(inStream);
        } catch (Exception e) {
            System.err.println("Read report files path error,please check it!");
            e.printStackTrace();
        } finally {
            // Closing happens in finally so the stream is released even when load fails; errors
            // from close itself are ignored.
            try {
                if (inStream != null)
                    inStream.close();
            } catch (Exception e) {
            }
        }
        if (pro != null) {
            String homeType = pro.getProperty("REPORT_HOME_TYPE");
            // A missing or non-numeric value falls back to 0; for example, an absent key makes
            // parseInt(null) throw NumberFormatException. REPORT_DEBUG_LEVEL below gets the same
            // treatment and reuses the homeType variable.
            try {
                reportHomeType = Integer.parseInt(homeType);
            } catch (Exception e) {
                reportHomeType = 0;
            }
            homeType = pro.getProperty("REPORT_DEBUG_LEVEL");
            try {
                debugLevel = Integer.parseInt(homeType);
            } catch (Exception e) {
                debugLevel = 0;
            }
            reportHome = pro.getProperty("REPORT_HOME");
            projectName = pro.getProperty("REPORTPROJECT_NAME");
            dbConnClassName = pro.getProperty("DBCONN_CLASS");
            maxViewerVersion = pro.getProperty("MAX_REPORTVIEWER_VERSION");
            engineExpand = pro.getProperty("REPORTENGINE_EXPAND");
            submitExpand = pro.getProperty("REPORTSUBMIT_EXPAND");
            debugLogFile = pro.getProperty("REPORT_DEBUG_LOGFILE");
            sqlEncode = pro.getProperty("REPORT_SQL_ENCODE");
            resultSetEncode = pro.getProperty("REPORT_RESULTSET_ENCODE");
            tools = pro.getProperty("REPORT_TOOLS");
            String buf = pro.getProperty("MULTI_PROJECTS");
            // An absent or empty MULTI_PROJECTS becomes "False". Boolean.valueOf ignores case, so
            // "true" or "TRUE" gives true, while any other text such as "yes" gives false.
            if (buf == null || buf.length() == 0)
                buf = "False";
            maxReportsMultiProjects = Boolean.valueOf(buf).booleanValue();
        }
        // The report home is returned, but init discards it.
        return (reportHome);
    }


    /**
     * 获得报表目录路径的类型
     * @return 报表目录路径类型
     */
    public int getReportHomeType() {
        return reportHomeType;
    }

    /**
     * 获得报表目录路径
     * @return 获得报表目录根路径
     */
    public String getReportHome() {
        return reportHome;
    }

    /**
     * 报表工程名
     * @return 获得工程名
     */
    public String getSysReportProjectName() {
        return projectName;
    }

    /**
     * 获得数据库连接class名
     * @return 获得数据库连接class名
     */
    public String GetDbConnectionClassName() {
        return dbConnClassName;
    }

    /**
     * 获得最大可用版本
     * @return 最大可用版本
     */
    public String getSysReportViewVer() {
        return maxViewerVersion;
    }

    /**
     * 获得报表引擎扩展类
     * @return 报表引擎扩展类
     */
    public String getSysReportEngineExpand() {
        return engineExpand;
    }

    /**
     * 获得报表提交扩展类
     * @return 报表提交扩展类
     */
    public String getSysReportSubmitExpand() {
        return submitExpand;
    }

    /**
     * 获得调试级别
     * @return 调试级别
     */
    public int getReportDebugLevel() {
        return debugLevel;
    }

    /**
     * 获得调试日志文件名
     * @return 调试日志文件名
     */
    public String getReportDebugFileName() {
        return debugLogFile;
    }

    /**
     * 获得SQL语句编码方式
     * @return SQL语句编码方式
     */
    public String getReportSqlEncode() {
        return sqlEncode;
    }

    /**
     * 获得报表处理结果集编码方式
     * @return 报表处理结果集编码方式
     */
    public String getReportResultSetEncode() {
        return resultSetEncode;
    }

    /**
     * 报表是否支持多项目
     * @return 报表是否支持多项目
     */
    public boolean isMaxReportsMultiProjects() {
        return maxReportsMultiProjects;
    }

    /**
     * 获得报表支持的工具组件
     * @return 工具组件
     */
    public String getTools() {
        // A missing REPORT_TOOLS is replaced with an empty string when read, so this getter,
        // unlike the other string getters, never returns null.
        if (tools == null) tools = "";
        return tools;
    }
}
