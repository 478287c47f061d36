/*
 * Holds report engine settings in one shared instance, read from a properties resource served by
 * the servlet context. The static servletContext and reportConfigPath must be set before reload(),
 * because loadProperties reads them at that point. getInstance() only creates the object and runs
 * SysReportEncodeUtil.init() once, so every setting keeps its default (null, 0 or false) until
 * reload() has run. The getters then return whatever the last load produced.
 */
package com.calvitro.config;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * 报表配置初始化类
 */

public class SysReportConfig implements ReportInitPathFace {

  /**
   * Read on each load to locate the properties resource; if it is null, the lookup throws inside
   * the try block, the failure is printed, and all settings fall back to their defaults.
   */
  public static ServletContext servletContext = null;

  //缺省的配置文件存放位置
  public static String reportConfigPath = null;

  private static SysReportConfig instance = null;

  //报表模版文件存放根目录
  private String reportHome = null;
  //报表模版存放目录类型
  private int reportHomeType = 0;

  //报表引擎项目名称
  private String sysReportProjectName = null;
  //数据源链接类文件名
  private String dbConnectionClassName = null;
  //报表显示插件最高版本号
  private String sysReportViewVer = null;

  //报表引擎扩展模式
  private String sysReportEngineExpand = null;
  //报表引擎提交模式
  private String sysReportSubmitExpand = null;

  //排错处理级别
  private int reportDebugLevel = 0;
  //排错日志文件名
  private String reportDebugFileName = null;

  //面板报表SQL语句的解编码格式
  private String reportSqlEncode = null;
  //面板报表SQL语句中返回结果集的编码格式
  private String reportResultSetEncode = null;

  //是否实现跨越多个项目加载
  private boolean maxReportsMultiProjects = false;
  //报表工具配置
  private String reportTools = null;
  //多项目加载标志
  private boolean multiProjectsFlag = false;

  /**
   * Synchronized so that concurrent first calls build one instance and run the encoding init once.
   */
  public static synchronized SysReportConfig getInstance () {
      if (instance==null) {
          instance = new SysReportConfig();
          SysReportEncodeUtil.init();
      }
      return instance;
  }

  public void reload() {
    //重载属性文件
    loadProperties();
  }

  /* loadProperties - 从属性文件中读取出配置参数
   */
  private String loadProperties() {
      InputStream in = null;
      Properties prop = null;
      prop = new Properties();
      // Any failure here, including a missing resource, leaves prop empty rather than aborting, so
      // each getProperty below returns null.
      try {
           in = servletContext.getResourceAsStream(reportConfigPath);
           //读入属性文件的内容，并组成一个Properties对象
           prop.load(in);
      } catch (Exception e) {
           System.err.println("Read report files path error,please check it!");
           e.printStackTrace();
      } finally {
          try {
              if (in != null) in.close();
              in = null;
          } catch (Exception e) {
          }
      }
      //去获取相应的值
      String tempStr = "";

      if (prop != null) {
        tempStr = prop.getProperty("REPORT_HOME_TYPE");
        try {
           // Missing or non-numeric values fail to parse and give 0: "2" yields 2, while "abc" or
           // an absent key yields 0.
           reportHomeType = Integer.parseInt(tempStr);
        } catch (Exception E) {
           reportHomeType = 0;
        }

        tempStr = prop.getProperty("REPORT_DEBUG_LEVEL");
        try {
           reportDebugLevel = Integer.parseInt(tempStr);
        } catch (Exception E) {
           reportDebugLevel = 0;
        }

        // String settings are stored as read, so an absent key becomes null and a reload can clear
        // a value that an earlier load had set.
        reportHome = prop.getProperty("REPORT_HOME");
        sysReportProjectName = prop.getProperty("REPORTPROJECT_NAME");
        dbConnectionClassName = prop.getProperty("DBCONN_CLASS");
        sysReportViewVer = prop.getProperty("MAX_REPORTVIEWER_VERSION");
        sysReportEngineExpand = prop.getProperty("REPORTENGINE_EXPAND");
        sysReportSubmitExpand = prop.getProperty("REPORTSUBMIT_EXPAND");
        reportDebugFileName = prop.getProperty("REPORT_DEBUG_LOGFILE");
        reportSqlEncode = prop.getProperty("REPORT_SQL_ENCODE");
        reportResultSetEncode = prop.getProperty("REPORT_RESULTSET_ENCODE");
        reportTools = prop.getProperty("REPORT_TOOLS");
        //是否启用多项目加载
        tempStr = prop.getProperty("MULTI_PROJECTS");
        // Boolean.valueOf is true only for "true" in any letter case: "TRUE" gives true, while
        // "yes" or an absent key gives false.
        if (tempStr==null||tempStr.length()==0) tempStr = "False";
        maxReportsMultiProjects = Boolean.valueOf(tempStr).booleanValue();

        tempStr = null;
      }
      return reportHome;
  }

  //  各个变量的读取 GET FUNCTION
  public int getReportHomeType(){ return reportHomeType; }
  public String getReportHome(){ return reportHome; }
  public String getSysReportProjectName(){ return sysReportProjectName; }
  public String GetDbConnectionClassName(){ return dbConnectionClassName; }
  public String getSysReportViewVer(){ return sysReportViewVer; }

  public String getSysReportEngineExpand(){ return sysReportEngineExpand; }
  public String getSysReportSubmitExpand(){ return sysReportSubmitExpand; }
  public int getReportDebugLevel(){ return reportDebugLevel; }
  public String getReportDebugFileName(){ return reportDebugFileName; }
  public String getReportSqlEncode(){ return reportSqlEncode; }
  public String getReportResultSetEncode(){ return reportResultSetEncode; }

  public boolean isMaxReportsMultiProjects() { return maxReportsMultiProjects; }

  //获取报表工具配置，未配置时返回空串
  public String getReportTools(){
     // Stores the empty string back into the field, so later calls return it until the next reload
     // reads REPORT_TOOLS again.
     if (reportTools==null) reportTools = "";
     return reportTools;
  }

}
