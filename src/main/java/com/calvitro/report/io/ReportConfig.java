/*
 * Holds the report settings read from a properties resource of the web application as a single
 * shared instance. Callers set the static servletContext and configFileName, get the instance
 * through getInstance, and then call reload. Until reload runs, every getter returns its default
 * (null, 0 or false). loadProperties parses three integer keys with a fallback of 0, copies the
 * string keys as they are, and turns MULTI_PROJECTS into a boolean.
 */
package com.calvitro.report.io;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * 读报表配置文件类<br>
 *
 */
public class ReportConfig implements ReportInitPathFace {
  /**
   * 类单子唯一实例
   */
  private static ReportConfig instance;
  /**
   * 配置文件环境
   */
  public static ServletContext servletContext = null;
  /**
   * 配置文件名称<br>
   */
  public static String configFileName = null;
  /**
   * 报表文件存放目录
   */
  private String reportHome = null;
  /**
   * 报表文件存放类型,缺省为0<br>
   */
  private int reportHomeType = 0;
  /**
   * 本项目名称
   */
  private String sysReportProjectName = null;
  /**
   * 连接数据库的类名<br>
   */
  private String dbConnectionClassName = null;
  /**
   * 调用的报表版本
   */
  private String sysReportViewVer = null;
  /**
   * 报表引擎的扩展名<br>
   */
  private String sysReportEngineExpand = null;
  /**
   * 提交文件的扩展名<br>
   */
  private String sysReportSubmitExpand = null;
  /**
   * 调试模式级别<br>
   */
  private int reportDebugLevel = 0;
  /**
   * 调试日志文件名称(含路径)<br>
   */
  private String reportDebugFileName = null;
  /**
   * sql字符转换字符集<br>
   */
  private String reportSqlEncode = null;
  /**
   * 查询返回字符转换的目标字符集<br>
   */
  private String reportResultSetEncode = null;
  /**
   * 是否多项目<br>
   */
  private boolean maxReportsMultiProjects = false;
  /**
   * 报表工具<br>
   */
  private String reportTools = null;
  /**
   * 查询超时时间<br>
   */
  private int reportQueryTimeOut = 0;
  private boolean reservedFlag = false;

  /**
   * @return 唯一实例
   */
  public static synchronized ReportConfig getInstance() {
    // The method is synchronized, so concurrent first calls still create one instance and run
    // SysReportEncodeUtil.init once; later calls skip both steps.
    if (instance == null) {
      instance = new ReportConfig();
      SysReportEncodeUtil.init();
    }
    return instance;
  }

  /**
   * 重新读取配置文件<br>
   */
  public void reload() {
    // This is the only path into loadProperties, and its returned report home is discarded here;
    // callers read it through getReportHome.
    loadProperties();
  }

  /**
   * 读取参数<br>
   * <br>
   *
   * @return 报表文件存放目录
   */
  private String loadProperties() {
    InputStream in;
    Properties props;
    in = null;
    props = new Properties();
    try {
      in = servletContext.getResourceAsStream(configFileName);
      props.load(in);
    } catch (Exception ex) {
      System.err.println("Read report files path error,please check it!");
      ex.printStackTrace();
    } finally {
      // Close failures are swallowed so they cannot hide the values already loaded.
      try {
        if (in != null)
          in.close();
      } catch (Exception eex) {
      }
    }

    // Every field is overwritten on each load, so a key removed from the file becomes null or its
    // default after the next reload rather than keeping its old value.
    if (props != null) {
      String sTmpValue;
      sTmpValue = props.getProperty("REPORT_HOME_TYPE");
      try {
        // A missing key makes parseInt(null) throw, so reportHomeType becomes 0; a text value such
        // as "abc" gives 0 in the same way.
        reportHomeType = Integer.parseInt(sTmpValue);
      } catch (Exception ex1) {
        reportHomeType = 0;
      }
      sTmpValue = props.getProperty("REPORT_DEBUG_LEVEL");
      try {
        reportDebugLevel = Integer.parseInt(sTmpValue);
      } catch (Exception ex1) {
        reportDebugLevel = 0;
      }
      sTmpValue = props.getProperty("REPORT_QUERY_TIMEOUT");
      try {
        reportQueryTimeOut = Integer.parseInt(sTmpValue);
        // Negative timeouts are clamped, so "-5" becomes 0, the same as a missing or non-numeric
        // value.
        if (reportQueryTimeOut < 0)
          reportQueryTimeOut = 0;
      } catch (Exception ex1) {
        reportQueryTimeOut = 0;
      }
      reportHome = props.getProperty("REPORT_HOME");
      sysReportProjectName = props.getProperty("REPORTPROJECT_NAME");
      dbConnectionClassName = props.getProperty("DBCONN_CLASS");
      sysReportViewVer = props.getProperty("MAX_REPORTVIEWER_VERSION");
      sysReportEngineExpand = props.getProperty("REPORTENGINE_EXPAND");
      sysReportSubmitExpand = props.getProperty("REPORTSUBMIT_EXPAND");
      reportDebugFileName = props.getProperty("REPORT_DEBUG_LOGFILE");
      reportSqlEncode = props.getProperty("REPORT_SQL_ENCODE");
      reportResultSetEncode = props.getProperty("REPORT_RESULTSET_ENCODE");
      reportTools = props.getProperty("REPORT_TOOLS");
      String ssTmpValue = props.getProperty("MULTI_PROJECTS");
      // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true while
      // "yes", "1" or a blank value give false.
      if (ssTmpValue == null || ssTmpValue.length() == 0)
        ssTmpValue = "False";
      maxReportsMultiProjects = Boolean.valueOf(ssTmpValue).booleanValue();
    }
    // This is the raw REPORT_HOME value, which may be null when the key is absent.
    return reportHome;
  }


  /**
   * 取报表文件存放类型
   *
   * @return 报表文件存放类型<br>
   */
  public int getReportHomeType() {
    return reportHomeType;
  }

  /**
   * 取报表文件存放目录
   *
   * @return 取报表文件存放目录
   */
  public String getReportHome() {
    return reportHome;
  }

  /**
   * 本项目名称<br>
   *
   * @return 项目名称
   */
  public String getSysReportProjectName() {
    return sysReportProjectName;
  }

  /**
   * 连接数据库的类名<br>
   *
   * @return 连接数据库的类名<br>
   */
  public String GetDbConnectionClassName() {
    return dbConnectionClassName;
  }

  /**
   * 调用的报表包的版本<br>
   *
   * @return 报表包版本<br>
   */
  public String getSysReportViewVer() {
    return sysReportViewVer;
  }

  /**
   * 报表引擎的扩展名<br>
   *
   * @return 扩展名<br>
   */
  public String getSysReportEngineExpand() {
    return sysReportEngineExpand;
  }

  /**
   * 提交文件的扩展名<br>
   *
   * @return 提交文件的扩展名<br>
   */
  public String getSysReportSubmitExpand() {
    return sysReportSubmitExpand;
  }

  /**
   * 调试模式级别<br>
   *
   * @return 调试模式级别<br>
   */
  public int getReportDebugLevel() {
    return reportDebugLevel;
  }

  /**
   * 调试日志文件名称(含路径)<br>
   *
   * @return 调试日志文件名称(含路径)<br>
   */
  public String getReportDebugFileName() {
    return reportDebugFileName;
  }

  /**
   * sql字符转换字符集<br>
   *
   * @return 转换的字符集<br>
   */
  public String getReportSqlEncode() {
    return reportSqlEncode;
  }

  /**
   * 查询返回字符转换的目标字符集<br>
   *
   * @return 转换的字符集<br>
   */
  public String getReportResultSetEncode() {
    return reportResultSetEncode;
  }

  /**
   * 是否多项目<br>
   *
   * @return 是否多项目
   */
  public boolean isMaxReportsMultiProjects() {
    return maxReportsMultiProjects;
  }

  /**
   * 取工具，未配置时为空串<br>
   *
   * @return 工具<br>
   */
  public String getReportTools() {
    // A null value is replaced with "" and stored, so callers never get null here. A later reload
    // can set it to null again, and the next call turns it back into "".
    if (reportTools == null)
      reportTools = "";
    return reportTools;
  }

  /**
   * 查询超时时间<br>
   *
   * @return 超时时间<br>
   */
  public int getReportQueryTimeOut() {
    return reportQueryTimeOut;
  }
}
