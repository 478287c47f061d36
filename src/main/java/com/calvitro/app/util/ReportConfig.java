/*
 * Holds report settings read from a properties resource of the web application and exposes them
 * through getters. The static servletContext and configPath must be set before loadConfig runs,
 * because loading reads configPath through servletContext. getInstance lazily creates one shared
 * instance under the class lock and calls SysReportEncodeUtil.init when it does. Until loadConfig
 * is called, every getter returns its field default.
 */
package com.calvitro.app.util;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ReportConfig implements ReportInitPathFace {
  public static ServletContext servletContext = null;
  public static String configPath = null;
  
  /**
   * Synchronized so that concurrent first calls through getInstance create a single instance, and
   * the encoding init runs only on that creation.
   */
  public static synchronized ReportConfig getInstance() {
    if (instance==null) {
      instance = new ReportConfig();
      SysReportEncodeUtil.init();
     }
    return instance;
  }
  
  /**
   * Each call rereads the resource and overwrites every setting, and the home path returned by
   * loadProperties is dropped.
   */
  public void loadConfig() {
    loadProperties();
  }
  
  // reads the report settings from the properties resource at configPath
  private String loadProperties() {
    
    InputStream inputstream = null;
    Properties properties = new Properties();
    // Any read failure is printed and leaves properties empty, so the parsing below falls back to
    // defaults: for example, a null servletContext, or a missing resource whose null stream makes
    // load throw.
    try {
      try {
        inputstream = servletContext.getResourceAsStream(configPath); 
        properties.load(inputstream);   
      } 
      catch(Exception exception) {
        System.err.println("Read report files path error,please check it!"); 
        exception.printStackTrace();  
      }
    } finally {
      // Close errors are ignored because by this point the properties are loaded or the read has
      // already failed.
      try { 
        if(inputstream != null)
          inputstream.close();  
      } 
      catch(Exception exception) { } 
    }
  
    if(properties!=null) {
      // A missing or non-numeric value makes parseInt throw, for example on null or "abc", and the
      // type falls back to 0; the debug level below works the same way.
      String s1 = properties.getProperty("REPORT_HOME_TYPE");
      try { 
       reportHomeType = Integer.parseInt(s1);
      } catch(Exception exception) {
        reportHomeType = 0 ;
      }
      
      s1 = properties.getProperty("REPORT_DEBUG_LEVEL");
      try {
        debugLevel = Integer.parseInt(s1);
      } catch(Exception exception) {
        debugLevel = 0;
      }
      
      // A key that is absent sets the field to null, which replaces any value from an earlier
      // load.
      reportHome = properties.getProperty("REPORT_HOME");
      projectName = properties.getProperty("REPORTPROJECT_NAME"); 
      dbConnClassName =properties.getProperty("DBCONN_CLASS"); 
      viewVersion= properties.getProperty("MAX_REPORTVIEWER_VERSION");
      engineExpand = properties.getProperty("REPORTENGINE_EXPAND");   
      submitExpand =properties.getProperty("REPORTSUBMIT_EXPAND");
      debugLogFile = properties.getProperty("REPORT_DEBUG_LOGFILE");
      sqlEncode = properties.getProperty("REPORT_SQL_ENCODE");
      resultSetEncode = properties.getProperty("REPORT_RESULTSET_ENCODE");
      tools = properties.getProperty("REPORT_TOOLS");
      
      // Boolean.valueOf is true only for "true" in any letter case, so a missing or empty value
      // becomes false, and so does "yes".
      String s2= properties.getProperty("MULTI_PROJECTS");
      if (s2==null || s2.length()==0) {
        s2 = "False";
      }
     multiProjects= Boolean.valueOf(s2);
    }
    return reportHome;
  }
   
  
  
  public int getReportHomeType() {
    return reportHomeType;
  }
  
  public String getReportHome() {
    return reportHome;
  }
  
  public String getSysReportProjectName() {
    return projectName;
  }
  
  public String GetDbConnectionClassName() {
    return dbConnClassName;
  }
   
  public String getSysReportViewVer() {
    return viewVersion;
  }
  
  public String getSysReportEngineExpand() {
    return engineExpand;
  }
   
  
  public String getSysReportSubmitExpand() {
    return submitExpand;
  }
  
 
  public int getReportDebugLevel() {
    return debugLevel;
  }
  
  
  public String getReportDebugFileName() {
    return debugLogFile;
  }  
  
  
  public String getReportSqlEncode() {
    return sqlEncode;
  }
   
  
  public String getReportResultSetEncode(){
    return resultSetEncode;
  }
  
  
  public boolean isMaxReportsMultiProjects() {
    return multiProjects;
  }
  
  
  /**
   * Stores "" in place of null, so this getter never returns null.
   */
  public String getTools() {
    if (tools==null) {
      tools="";
    }
    return tools;
  } 
  
  
  
  private static ReportConfig instance ;
  private String reportHome = null;
  private int    reportHomeType = 0;
  private String projectName=null;
  private String dbConnClassName=null;
  private String viewVersion=null;
  private String engineExpand=null;
  private String submitExpand=null;
  private int    debugLevel=0;
  private String debugLogFile=null;
  private String sqlEncode=null;
  private String  resultSetEncode=null;
  private String tools = null;
  private boolean multiProjects=false;
  private boolean configLoaded = false;
   
}
