/*
 * Holds the report system's shared settings, read from a properties file whose path is the static
 * pathPrefix followed by the static fileName. getInstance lazily creates one shared instance and
 * initialises SysReportEncodeUtil when it creates it, but it does not read the file: loadConfig
 * must be called afterwards, and each call re-reads the file and overwrites the fields it loads.
 * Keys that are missing or unparsable fall back to null for strings, 0 for numbers and false for
 * the multi-project flag, and the getters return whatever the last load left.
 */
package com.calvitro.codec.util;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * 共通配置
 * 
 */
public class ReportConfig implements ReportInitPathFace
{
  /**
   * 系统报表配置文件所在路径（前缀）及文件名
   */
  public static String    pathPrefix     = null;
  /**
   * Both statics must be set before loadConfig runs; when pathPrefix is null or empty, fileName
   * alone is used as the whole path.
   */
  public static String    fileName       = null;
  /**
   * Only getInstance creates this; because that method is synchronized, concurrent first calls
   * still build a single instance.
   */
  private static ReportConfig instance;
  private String           reportHome                 = null;        // 系统报表根目录
  private int             reportHomeType             = 0;           // 报表根目录类型（缺省值为0）
  private String          sysReportProjectName       = null;        // 系统报表项目名
  private String          dbConnectionClassName      = null;        // 数据库连接接口的实现类名
  private String          sysReportViewVer           = null;        // 系统报表Sysreport.ocx最高版本号
  private String          sysReportEngineExpand      = null;        // 系统报表客户端类扩展接口
  private String          sysReportSubmitExpand      = null;        // ReportSubmit类的扩展实现
  private int             reportDebugLevel           = 0;           // 调试级别(缺省为0)
  private String          reportDebugFileName        = null;        // 调试日志名
  private String          reportSqlEncode            = null;        // sql编码
  private String          reportResultSetEncode      = null;        // 客户端结果集编码
  private boolean         maxReportsMultiProjects    = false;       // 是否支持多项目连接 缺省为false
  private String          reportTools                = null;        // 自定工具标识
  private int             reportQueryTimeOut         = 0;           // 查询超时时间，负值按0处理
  private String          reportServerEncode         = null;        // 服务器编码
  private boolean         reportFlag                 = false;

  /**
   * Creating the instance and running SysReportEncodeUtil.init happen together under the class
   * lock, so the initialisation runs only on the first call.
   */
  public synchronized static ReportConfig getInstance()
  {
    if (instance == null)
    {
      instance = new ReportConfig();

      //初始化报表编码工具
      SysReportEncodeUtil.init();

    }
    return instance;
  }
  
  /**
   * 装载共通配置文件信息
   */
  public void loadConfig()
  {    
    //加载配置文件
    this.loadProperties();
  }
  
  /**
   * 从配置文件中加载共通配置信息
   * 
   * @return  配置文件中系统报表根目录（REPORT_HOME）项
   */
  private String loadProperties()
  {
    InputStream in = null;
    Properties props = new Properties();
    // For example, pathPrefix "conf/" and fileName "report.properties" give
    // "conf/report.properties"; the prefix is joined as is, so it must end with its own separator.
    String fn = fileName;
    if(pathPrefix!=null && pathPrefix.length()>0)
    {
      fn = new StringBuffer().append(pathPrefix).append(fn).toString();
    }
    try
    {
      in = new FileInputStream(fn);
      // A missing or unreadable file is only reported on standard error; loading continues with
      // empty properties, so the fields below are reset to their defaults rather than kept from an
      // earlier load.
      props.load(in);
    } catch (Exception e)
    {
      System.err.println("Read report files path error,please check it!");
      e.printStackTrace();
    } finally
    {
      try
      {
        // in is still null when the FileInputStream constructor failed, so the close is skipped;
        // errors raised while closing are ignored.
        if(in!=null)
        {
          in.close();
        }
      }catch(Exception ex)
      {        
      }
    }
    if (props != null)
    {
      // 报表根目录类型
      String temp = props.getProperty("REPORT_HOME_TYPE");
      try
      {
        // An absent key passes null to parseInt, which throws just as non-numeric text does; both
        // cases land in the catch and store 0.
        this.reportHomeType = Integer.parseInt(temp);
      } catch (Exception ex)
      {
        this.reportHomeType = 0;
      }
      
      // 调试级别
      temp = props.getProperty("REPORT_DEBUG_LEVEL");
      try
      {
        this.reportDebugLevel = Integer.parseInt(temp);
      } catch (Exception ex)
      {
        this.reportDebugLevel = 0;
      }
      //每次sql查询等待时间
      temp = props.getProperty("REPORT_QUERY_TIMEOUT");
      try
      {
        this.reportQueryTimeOut = Integer.parseInt(temp);
        // Negative timeouts are clamped, so "-5" is stored as 0, the same result as an absent or
        // non-numeric value.
        if(reportQueryTimeOut<0)
        {
          reportQueryTimeOut = 0;
        }
      } catch (Exception ex)
      {
        this.reportQueryTimeOut = 0;
      }

      this.reportHome = props.getProperty("REPORT_HOME");
      //系统报表项目名
      this.sysReportProjectName = props.getProperty("REPORTPROJECT_NAME");
      //数据库连接接口的实现类名
      this.dbConnectionClassName = props.getProperty("DBCONN_CLASS");
      //系统报表Sysreport.ocx最高版本号
      this.sysReportViewVer = props.getProperty("MAX_REPORTVIEWER_VERSION");
      // 获取客户端类扩展接口
      this.sysReportEngineExpand = props.getProperty("REPORTENGINE_EXPAND");
      // 获取ReportSubmit类的扩展实现
      this.sysReportSubmitExpand = props.getProperty("REPORTSUBMIT_EXPAND");
  
      // 获取日志名
      this.reportDebugFileName = props.getProperty("REPORT_DEBUG_LOGFILE");
      // 编码
      this.reportSqlEncode = props.getProperty("REPORT_SQL_ENCODE");
      // 客户端结果集编码
      this.reportResultSetEncode = props.getProperty("REPORT_RESULTSET_ENCODE");      
      //自定工具标识
      this.reportTools = props.getProperty("REPORT_TOOLS");
      // 是否支持多项目连接
      String str = props.getProperty("MULTI_PROJECTS");
      // Boolean.valueOf yields true only for "true" in any letter case; an absent or empty key
      // becomes "False", and any other text such as "yes" also gives false.
      if (str == null || str.length() == 0)
      {
        str = "False";
      }
      this.maxReportsMultiProjects = Boolean.valueOf(str).booleanValue(); 
      //服务器编码
      this.reportServerEncode = props.getProperty("REPORT_SERVER_ENCODE");
    }
    // The root directory is returned to the caller, but loadConfig discards it, so other code
    // reads it through getReportHome.
    return this.reportHome;
  }

  /**
   * 系统报表根目录类型（获得）
   * 
   * @return 系统报表根目录类型
   */
  public int getReportHomeType()
  {
    return this.reportHomeType;
  }

  /**
   * 报表根目录（获得）
   * 
   * @return 报表根目录
   */
  public String getReportHome()
  {
    return this.reportHome;
  }

  /**
   * 系统报表项目名（获得）
   * 
   * @return 系统报表项目名
   */
  public String getSysReportProjectName()
  {
    return this.sysReportProjectName;
  }
  
  /**
   * 数据库连接接口的实现类名（获得）
   * 
   * @return 数据库连接接口的实现类名
   */
  public String GetDbConnectionClassName()
  {
    return this.dbConnectionClassName;
  }

  /**
   * 系统报表Sysreport.ocx最高版本号（获得）
   * 
   * @return 系统报表Sysreport.ocx最高版本号
   */
  public String getSysReportViewVer()
  {
    return this.sysReportViewVer;
  }

  /**
   * 用户自行定义系统报表客户端类扩展（获得）
   * 
   * @return 用户自行定义系统报表客户端类扩展
   */
  public String getSysReportEngineExpand()
  {
    return this.sysReportEngineExpand;
  }

  /**
   * ReportSubmit类的扩展实现（获得）
   * 
   * @return ReportSubmit类的扩展实现
   */
  public String getSysReportSubmitExpand()
  {
    return this.sysReportSubmitExpand;
  }

  /**
   * 调试级别(缺省为0)（获得）
   * 
   * @return 调试级别
   */
  public int getReportDebugLevel()
  {
    return this.reportDebugLevel;
  }

  /**
   * 调试日志名（获得）
   * 
   * @return 生成的日志名
   */
  public String getReportDebugFileName()
  {
    return this.reportDebugFileName;
  }
  
  /**
   * sql编码
   * 
   * @return sql编码
   */
  public String getReportSqlEncode()
  {
    return this.reportSqlEncode;
  }
  
  /**
   * 客户端结果集编码
   * 
   * @return 客户端结果集编码
   */
  public String getReportResultSetEncode()
  {
    return this.reportResultSetEncode;
  }
  
  /**
   * 是否支持多项目连接（获得）
   * 
   * @return true：支持多项目连接，false：不支持多项目连接
   */
  public boolean isMaxReportsMultiProjects()
  {
    return this.maxReportsMultiProjects;
  }

  public String getReportTools()
  {
    // A missing REPORT_TOOLS entry is replaced by an empty string on first read and stored, so
    // this getter never returns null, unlike the other string getters.
    if(this.reportTools==null)
    {
      this.reportTools = "";
    }
    return reportTools;
  }

  /**
   * 查询超时
   * @return 查询超时时间，不小于0
   */
  public int getReportQueryTimeOut()
  {
    return reportQueryTimeOut;
  }

  /**
   * 服务器编码
   * @return 服务器编码
   */
  public String getReportServerEncode()
  {
    return reportServerEncode;
  }

  
}
