package com.calvitro.config2;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
*
* 功能描述：用户初始化一些系统变量，包括apache的路径所在
* 设置，进行Servlet的一些配置等
* 变量说明：
* ServletContext servletContext：用于读取配置文件的servlet上下文
* String resourcePath：配置文件在Web应用中的路径
* String reportHome：报表存放路径
* int reportHomeType：路径类型 0：表示在servlet中 1：表示在apache中 2：表示直接在tomcat中
* String projectName：设定项目名称
* String dbConnClassName：dbconn类文件名
* String maxViewerVersion：显示的报表版本
* String engineExpand：用户自定义报表后缀
* String submitExpand：保存报表后缀
* int debugLevel:Sql或Dbconn调试输出信息等级
* String debugLogFile：Log调试信息文件名
* String sqlEncode：sql语句编码
* String resultSetEncode：数据库结果集编码
* boolean multiProjects：该Servlet多项目,默认为False
* String tools：Servlet中的路径所在
* boolean enabledFlag：报表引擎是否在使用，默认false
* 类方法：
* public void init()：从配置文件中初始化参数
* public static ReportConfig getInstance()：取得单例实例
*/
public class ReportConfig implements ReportInitPathFace {
    /**
     * Both static fields must be set before init(). If servletContext is null or the resource
     * can't be read, the error is printed and every setting falls back to its default.
     */
    public static ServletContext  servletContext = null;

    /* 配置文件在Web应用中的路径 */
    public static String resourcePath = null;



    /* 以下属性来自配置文件 */
    private String   reportHome                 = null;
    private int      reportHomeType             = 0;   // 0/1/2
    private String   projectName                = null;
    private String   dbConnClassName            = null;
    private String   maxViewerVersion           = null;
    private String   engineExpand               = null;
    private String   submitExpand               = null;
    private int      debugLevel                 = 0;
    private String   debugLogFile               = null;
    private String   sqlEncode                  = null;
    private String   resultSetEncode            = null;
    private boolean  multiProjects              = false;
    private String   tools = null;
    /* 以上属性来自配置文件 */

    private boolean  enabledFlag = false;
/**
* 功能描述：设置为单例模式
*/
    private static ReportConfig instance;

    public ReportConfig()
    {  
    	super();
    } 
/**
* 功能描述：返回单例实例，首次创建时初始化编码工具
*/     
    public synchronized static ReportConfig getInstance()
    {
        // This only creates the instance and runs SysReportEncodeUtil.init() once. It does not
        // load the configuration, so the getters return defaults until init() is called.
        if (instance == null) {
            instance = new ReportConfig();
            SysReportEncodeUtil.init();
        }
        return instance;
    }
/**
* 功能描述：初始化函数
*/     
    public void init()
    {
        // Each call re-reads the file and overwrites every setting.
        loadConfig();
    }
/**
* 功能描述：从配置文件中初始化参数
*/
    private String loadConfig()
    {
        InputStream in = null;
        Properties props = new Properties();
        try {
            in = servletContext.getResourceAsStream(resourcePath);
            props.load(in);
        } catch (Exception ex) {
            System.err.println("读取报表路径错误，请检查报表路径！");
            ex.printStackTrace();
        } finally {
        	try {
	            if(in != null)
	            	in.close();  
	        } catch (Exception exx) {
	        }
        }

        if (props != null) {
            String tmp = props.getProperty("REPORT_HOME_TYPE");
            try{
            	// A missing or non-numeric value makes parseInt throw, which gives 0. Numbers
            	// outside 0/1/2 are stored without any check.
            	reportHomeType = Integer.parseInt(tmp);
            } catch (Exception exx) {
            	reportHomeType = 0;
            }

            tmp = props.getProperty("REPORT_DEBUG_LEVEL");
            try {
                // A missing or non-numeric value gives 0.
                debugLevel = Integer.parseInt(tmp);
            } catch (Exception exx) {
                debugLevel = 0;
            }

            // A key missing from the file gives null for that setting.
            reportHome      = props.getProperty("REPORT_HOME");
            projectName     = props.getProperty("REPORTPROJECT_NAME");
            dbConnClassName = props.getProperty("DBCONN_CLASS");
            maxViewerVersion= props.getProperty("MAX_REPORTVIEWER_VERSION");
            engineExpand    = props.getProperty("REPORTENGINE_EXPAND");
            submitExpand    = props.getProperty("REPORTSUBMIT_EXPAND");
            debugLogFile    = props.getProperty("REPORT_DEBUG_LOGFILE");
            sqlEncode       = props.getProperty("REPORT_SQL_ENCODE");
            resultSetEncode = props.getProperty("REPORT_RESULTSET_ENCODE");
            tools = props.getProperty("REPORT_TOOLS");

//未设置MULTI_PROJECTS时默认为False
            String yesNo = props.getProperty("MULTI_PROJECTS");
            if (yesNo==null || yesNo.length()==0)  {
                yesNo = "False";
            }
            // Boolean.valueOf is true only for "true" in any case. "Yes" or "1" give false.
            multiProjects = Boolean.valueOf(yesNo).booleanValue();
        }
        return reportHome;
    }
/**
* 功能描述：取得系统路径类型
*    类型     默认值   说明
*  REPORT_HOME_TYPE   0       0/1/2 0:在 WEB 应用程序安装目录中  1:在apache中  2:在TOMCAT目录中
*/
    public int getReportHomeType()
    {
        return reportHomeType;
    }

 /**
 * 功能描述：  取得报表的存放位置
 *    类型   默认值    说明
 *    REPORT_HOME         报表存放路径
 */
    public String getReportHome()
    {
        return reportHome;
    }
/**
* 功能描述： 取得项目名称
* 类型               说明
* REPORTPROJECT_NAME 项目名称
*/
    public String getSysReportProjectName()
    {
        return projectName;
    }
/**
* 功能描述： 取得数据库连接类名称
* 类型           说明
* DBCONN_CLASS  数据库连接类名
*/
    public String GetDbConnectionClassName()
    {
        return dbConnClassName;
    }
/**
* 功能描述： 取得最高可显示的版本
* 类型                      说明
* MAX_REPORTVIEWER_VERSION  报表引擎显示的版本
*/
    public String getSysReportViewVer()
    {
        return maxViewerVersion;
    }
/**
* 功能描述： 取得报表引擎生成文件的扩展名
* 类型                 说明
* REPORTENGINE_EXPAND  报表格式存放之前的扩展名
*/
    public String getSysReportEngineExpand()
    {
        return engineExpand;
    }
/**
* 功能描述： 取得报表服务器应用程序生成文件的扩展名
* 类型                 说明
* REPORTSUBMIT_EXPAND  自行定义的报表格式扩展名
*/
    public String getSysReportSubmitExpand()
    {
        return submitExpand;
    }
/**
* 功能描述： 取得调试信息的级别
* 类型                  默认值
*  REPORT_DEBUG_LEVEL   0
*/
    public int getReportDebugLevel()
    {
        return debugLevel;
    }
/**
* 功能描述： 取得调试所使用的日志文件名称
* 类型
*  REPORT_DEBUG_LOGFILE
*/
    public String getReportDebugFileName()
    {
        return debugLogFile;
    }
/**
* 功能描述： sql语句的编码规则
* 类型
* REPORT_SQL_ENCODE
*/
    public String getReportSqlEncode()
    {
        return sqlEncode;
    }
/**
* 功能描述： 数据库查询结果集的编码
* 类型
* REPORT_RESULTSET_ENCODE
*/
    public String getReportResultSetEncode()
    {
        return resultSetEncode;
    }
/**
* 功能描述： 报表是否支持多个子项目
 * 
* 类型                默认值   说明
* MULTI_PROJECTS     False    在处理中将启动多个项目处理模式
*/
    public boolean isMaxReportsMultiProjects()
    {
        return multiProjects;
    }
 /**
 * 功能描述：取得配置的工具类所在的路径
 */
    public String getReportTools(){
        return tools;
    }
}
