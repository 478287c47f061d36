/*
 * Keeps the report engine's settings in one shared instance, read from a properties file found
 * through the servlet context. Callers must set the static servletContext and configPath, take the
 * instance from getInstance, then call reload, since creating the instance loads nothing. A failed
 * read is logged and leaves the properties empty. Every string setting then becomes null, both
 * numbers become 0 and the multi-project flag becomes false.
 */
package com.calvitro.reportconfig.settings;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ReportConfig implements ReportInitPathFace {

  //web sevlet content (web-app root)
  public static ServletContext servletContext = null;
  //Report config file path
  public static String configPath = null;
  //报表工程根目录
  private String reportHome = null;
  //报表工程目录性质
  private int reportHomeType = 0;
  //报表工程名
  private String sysReportProjectName = null;
  //数据库连接类类名
  private String dbConnClassName = null;
  //报表查看插件版本
  private String sysReportViewVer = null;
  //报表引擎扩展
  private String sysReportEngineExpand = null;
  //报表提交扩展
  private String sysReportSubmitExpand = null;
  //日志记录文件路径
  private String reportDebugFileName = null;
  //SQL语句的编码
  private String reportSqlEncode = null;
  //结果集字段的编码
  private String reportResultSetEncode = null;
  //报表输出级别
  private int reportDebugLevel = 0;
  //是否多报表工程
  private boolean maxReportsMultiProjects = false;
  //报表工具
  private String reportTools = null;
  private boolean ready = false;
  //实例
  private static ReportConfig instance = null;

  /**
   * Synchronized so that only one instance is ever created and SysReportEncodeUtil.init runs once,
   * on first use.
   */
  public static synchronized ReportConfig getInstance(){
    if(instance == null){
      instance = new ReportConfig();
      SysReportEncodeUtil.init();
    }
    return instance;
  }

  /**
   * Each call rereads the file and overwrites every setting. The home path that loadProperties
   * returns is discarded, so read it through getReportHome afterwards.
   */
  public void reload(){
    this.loadProperties();
  }

  private String loadProperties(){

      // 读入配置文件
      InputStream  in = null;
      Properties p = new Properties();
      // A null servletContext or a missing resource (a null stream, which Properties.load rejects)
      // throws inside this try and lands in the catch, so it never reaches the caller.
      try{
          // 读入系统配置文件
          in = servletContext.getResourceAsStream(configPath);
          p.load(in);
      }
      catch(Exception iox){
          // 读入失败
          System.err.println("Read report files path error,please check it!");
          iox.printStackTrace();
      }finally{
          try{
              if ( in != null )
                  in.close();
          }
          catch(Exception iox){
              ;
          }
      }

      if(p != null){
          String strTemp = p.getProperty("REPORT_HOME_TYPE");
          // A missing key yields null, which parseInt rejects like any non-numeric text, so an
          // absent REPORT_HOME_TYPE and a value of "abc" both give 0.
          try{
            reportHomeType = Integer.parseInt(strTemp);
          }catch(Exception nex){
            reportHomeType = 0;
          }

          strTemp = p.getProperty("REPORT_DEBUG_LEVEL");
          try{
            reportDebugLevel = Integer.parseInt(strTemp);
          }catch(Exception nex){
            reportDebugLevel = 0;
          }

          reportHome = p.getProperty("REPORT_HOME");
          sysReportProjectName = p.getProperty("REPORTPROJECT_NAME");
          dbConnClassName = p.getProperty("DBCONN_CLASS");
          sysReportViewVer = p.getProperty("MAX_REPORTVIEWER_VERSION");
          sysReportEngineExpand = p.getProperty("REPORTENGINE_EXPAND");
          sysReportSubmitExpand = p.getProperty("REPORTSUBMIT_EXPAND");
          reportDebugFileName = p.getProperty("REPORT_DEBUG_LOGFILE");
          reportSqlEncode = p.getProperty("REPORT_SQL_ENCODE");
          reportResultSetEncode = p.getProperty("REPORT_RESULTSET_ENCODE");
          reportTools = p.getProperty("REPORT_TOOLS");
          // Boolean.valueOf accepts only "true", in any letter case, so an absent, empty or other
          // value such as "yes" gives false.
          String strMaxPrj = p.getProperty("MULTI_PROJECTS");
          if(strMaxPrj == null || strMaxPrj.length() == 0)
              strMaxPrj = "False";
          maxReportsMultiProjects = Boolean.valueOf(strMaxPrj).booleanValue();
      }
      
      return this.reportHome;
  }

  public int getReportHomeType(){
    return this.reportHomeType;
  }
  public String getReportHome(){
    return this.reportHome;
  }
  public String getSysReportProjectName(){
    return this.sysReportProjectName;
  }
  public String GetDbConnectionClassName(){
    return this.dbConnClassName;
  }
  public String getSysReportViewVer(){
    return this.sysReportViewVer;
  }
  public String getSysReportEngineExpand(){
    return this.sysReportEngineExpand;
  }
  public String getSysReportSubmitExpand(){
    return this.sysReportSubmitExpand;
  }
  public int getReportDebugLevel(){
    return this.reportDebugLevel;
  }
  public String getReportDebugFileName(){
    return this.reportDebugFileName;
  }
  public String getReportSqlEncode(){
    return this.reportSqlEncode;
  }
  public String getReportResultSetEncode(){
    return this.reportResultSetEncode;
  }

  public boolean isMaxReportsMultiProjects(){
    return this.maxReportsMultiProjects;
  }

  public String getReportTools(){
    // A null tool setting is replaced by an empty string and stored, so later calls also see the
    // empty string.
    if(reportTools==null)reportTools = "";
    return this.reportTools;
  }
}
