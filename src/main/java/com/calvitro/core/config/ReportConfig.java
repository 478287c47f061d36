/*
 * Loads the report system's settings, including a multi-project switch and a tools list, from a
 * properties resource of the web application and serves them through getters on one shared
 * instance. Callers set the static servletContext and resourcePath, get the instance from
 * getInstance, which on first creation also runs SysReportEncodeUtil.initCodec, and then call init
 * to fill the fields. Until init runs, string getters return null, numeric ones 0,
 * isMaxReportsMultiProjects false and getReportTools an empty string. A failed read is printed to
 * standard error rather than thrown.
 */
package com.calvitro.core.config;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * <p>Description: 报表系统配置参数，采用单例模式</p>
 */
public class ReportConfig implements ReportInitPathFace {

    //Web应用的Servlet环境上下文对象
	public  static ServletContext servletContext = null;
    //报表系统配置文件在Web应用中的资源路径
    public static String resourcePath = null;

    /**
     * Set once by getInstance and never replaced afterwards.
     */
    private static ReportConfig instance = null;

    //报表系统根目录
    private String reportHome = null;
    //报表根目录类型
    private int reportHomeType = 0;
    //报表项目文件夹名称
    private String projectName = null;
    //数据库连接类名称
    private String dbConnClass = null;
    //系统报表引擎版本号
    private String viewerVersion = null;
    //系统报表引擎参数
    private String engineExpand = null;
    //系统报表提交参数
    private String submitExpand = null;
    //系统报表日志文件
    private String debugFile = null;
    //SQL语句编码
    private String sqlEncode = null;
    //结果集编码
    private String resultSetEncode = null; 
    //报表工具配置
    private String tools = null;
    //报表错误日志文件级别
    private int debugLevel = 0;

    //指示报表系统是否启用多项目管理功能，默认false
    private boolean multiProjects = false;


    //启用标志
    private boolean enabled = false;

    /**
     * Synchronized so that concurrent first calls create one instance and run initCodec once.
     */
    public static synchronized ReportConfig getInstance() {
        if (instance==null) {
            instance = new ReportConfig();
            //初始化报表编码工具
            SysReportEncodeUtil.initCodec();
        }
        return instance;
    }
    
    /**
     * 初始化报表系统
     *      1. 根据设定的路径读取配置
     */
    public void init() {
        //加载配置文件
        loadProperties();
    }

    /**
     * 读取配置参数
     * @return String 报表系统根目录
     */
    private String loadProperties() {
        //载入属性
        InputStream ifs = null;
        Properties cfgs = new Properties();
        try {
            // A resource missing at resourcePath makes getResourceAsStream return null and load
            // throw NullPointerException. That case, like a null servletContext, is caught below
            // and leaves cfgs empty.
            ifs = servletContext.getResourceAsStream(resourcePath);
            cfgs.load(ifs);
        } catch (Exception ex) {
            System.err.println("Read report files path error,please check it!");
            ex.printStackTrace();

        } finally {
            try {
                if (ifs!=null)
                    ifs.close();
            } catch(Exception ex6) {}
        }

        // Always true, since cfgs is built before the try. After a failed load every key reads as
        // absent, so the numbers become 0 and multiProjects false.
        if (cfgs!=null) {
          String job = cfgs.getProperty("REPORT_HOME_TYPE");
          // parseInt throws on a null or non-numeric value, which resets the field to 0; "3" gives
          // 3, while "x" gives 0.
          try {
             reportHomeType = Integer.parseInt(job);
          } catch(Exception ex2) {
             reportHomeType = 0; //默认为0
          }

           job = cfgs.getProperty("REPORT_DEBUG_LEVEL");
           try {
               debugLevel = Integer.parseInt(job);
           } catch(Exception ex5) {
             debugLevel = 0; //默认级别为0
           }

           // These strings are stored as read, so an absent key leaves the field null.
           reportHome = cfgs.getProperty("REPORT_HOME");
           projectName = cfgs.getProperty("REPORTPROJECT_NAME");
           dbConnClass = cfgs.getProperty("DBCONN_CLASS");
           viewerVersion = cfgs.getProperty("MAX_REPORTVIEWER_VERSION");
           engineExpand = cfgs.getProperty("REPORTENGINE_EXPAND");
           submitExpand = cfgs.getProperty("REPORTSUBMIT_EXPAND");
           debugFile = cfgs.getProperty("REPORT_DEBUG_LOGFILE");
           sqlEncode = cfgs.getProperty("REPORT_SQL_ENCODE");
           resultSetEncode = cfgs.getProperty("REPORT_RESULTSET_ENCODE");
           tools = cfgs.getProperty("REPORT_TOOLS");
           String strMutiProjects = cfgs.getProperty("MULTI_PROJECTS");
           // An absent or empty value is treated as "False".
           if (strMutiProjects==null || strMutiProjects.length()==0) {
               strMutiProjects = "False";
           }
           // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" enables
           // multi-project mode while "yes" or "1" leaves it off.
           this.multiProjects = Boolean.valueOf(strMutiProjects).booleanValue();
        }
        return reportHome;
    }

    /**
     * 取报表根目录类型
     * @return int
     */
    public int getReportHomeType() {
        return reportHomeType;
    }

    /**
     * 返回报表系统根目录
     * @return String
     */
    public String getReportHome() {
        return reportHome;
    }

    /**
     * 返回报表项目名称
     * @return String
     */
    public String getSysReportProjectName() {
        return projectName;
    }

    /**
     * 取当前使用的数据库连接类名称
     * @return String
     */
    public String GetDbConnectionClassName(){
        return dbConnClass;
    }

    /**
     * 取系统报表引擎版本号
     * @return String
     */
    public String getSysReportViewVer() {
        return viewerVersion;
    }

    /**
     * 取系统报表引擎参数
     * @return String
     */
    public String getSysReportEngineExpand() {
        return engineExpand;
    }

    /**
     * 取系统报表提交参数
     * @return String
     */
    public String getSysReportSubmitExpand() {
        return submitExpand;
    }

    /**
     * 获取报表日志级别
     * @return int
     */
    public int getReportDebugLevel(){
        return debugLevel;
    }

    /**
     * 取报表日志文件名
     * @return String
     */
    public String getReportDebugFileName() {
        return debugFile;
    }

    /**
     * 返回SQL语句编码
     * @return String
     */
    public String getReportSqlEncode() {
        return sqlEncode;
    }
    
    /**
     * 返回结果集编码
     * @return String 
     */
    public String getReportResultSetEncode() {
        return resultSetEncode;
    }

    /**
     * 报表系统是否启用多项目管理
     * @return boolean
     */
    public boolean isMaxReportsMultiProjects() {
        return multiProjects;
    }

    /**
     * 系统扩展报表工具集合，未配置时返回空串
     */
    public String getReportTools() {
        // A null tools value, from a missing key or from before init, is replaced by an empty
        // string and kept in the field. Later calls then return that empty string until init runs
        // again.
        if (tools == null){
            tools = "";
        }
        return tools;
    }
}
